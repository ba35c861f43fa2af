/*
 * Turns the installer's status broadcast for an app update into InstallFlow calls and a
 * user-facing notice. Success closes the flow and clears any earlier notice. A pending-user-action
 * status launches the system confirmation, falling back to a tappable notice if the launch throws
 * or no confirmation intent came. Any other status marks the silent install as failed and posts a
 * notice describing the cause. Every notice shares one ID, so a newer notice replaces an older
 * one.
 */
package com.pritelix.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.Icon;
import android.util.Log;

/** Receives the result of the silent update installer. */
public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "Eclipse";
    private static final int INSTALL_NOTICE_ID = 72;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        // A missing status extra defaults to STATUS_FAILURE, so an intent without extras takes the
        // failure path.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            InstallFlow.finish(context, true);
            cancelNotice(context);
            return;
        }

        // Both the pending-user-action branch and the plain failure branch pass through here, so
        // the flow is finished as unsuccessful either way.
        InstallFlow.finish(context, false);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            InstallFlow.requestRetryOnReturn(context);
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                try {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Reached only if startActivity did not throw; on an exception control falls
                    // through to the notification instead.
                    InstallFlow.consumePending(context);
                    return;
                } catch (Exception e) {
                    Log.w(TAG, "install confirmation blocked, falling back to a notification", e);
                }
            }
            // The confirmation could not be shown directly, so it needs one tap
            // on a notification.
            installNotice(context, "Обновление готово",
                    "Нажмите и подтвердите установку");
            return;
        }

        InstallFlow.markSilentFailed(context);
        Log.w(TAG, "update not installed: " + message);
        // The Play Protect wording is used only when the failure is classified as BLOCKED; every
        // other failure gets the generic title.
        String title = InstallFlow.problemForFailure(status, message)
                == InstallFlow.Problem.BLOCKED
                ? "Play Protect блокирует установку" : "Обновление не установилось";
        installNotice(context, title, InstallFlow.describeFailure(status, message));
    }

    private static void installNotice(Context context, String title, String text) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel whose ID already exists does not add a duplicate, so calling this
            // on every notice is harmless.
            manager.createNotificationChannel(new NotificationChannel(
                    "update", "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
            // The content tap and the action button share this intent; FLAG_UPDATE_CURRENT keeps
            // request code 1's PendingIntent and refreshes its extras.
            PendingIntent tap = PendingIntent.getActivity(context, 1,
                    new Intent(context, MainActivity.class)
                            .putExtra("install_update", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Action action = new Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_tile),
                    "Повторить установку", tap).build();
            manager.notify(INSTALL_NOTICE_ID, new Notification.Builder(context, "update")
                    .setSmallIcon(R.drawable.ic_tile)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(tap)
                    .addAction(action)
                    .build());
        } catch (Exception e) {
            // Errors are only logged, so a notification failure never propagates out of onReceive.
            Log.w(TAG, "install notice failed", e);
        }
    }

    private static void cancelNotice(Context context) {
        try {
            context.getSystemService(NotificationManager.class).cancel(INSTALL_NOTICE_ID);
        } catch (Exception e) {
            Log.w(TAG, "install notice cancel failed", e);
        }
    }
}
