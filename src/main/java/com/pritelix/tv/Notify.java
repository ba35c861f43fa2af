/*
 * Keeps a small snapshot of the account (expiry time and traffic percent) in the "notify"
 * preferences and turns it into a home-screen line and into reminder notifications. cache() must
 * run with fresh account data before check() or subscriptionLine() can say anything; without a
 * snapshot both fall back to their empty cases. check() compares the cached expiry with the
 * current time and picks at most one expiry reminder per call, plus a separate traffic warning.
 * Per-reminder "done_" markers in the same preferences stop a reminder from repeating.
 */
package com.pritelix.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Reminders for subscription end and an almost-spent traffic allowance,
 * derived from a cached expiry and traffic snapshot in local preferences.
 */
final class Notify {

    private static final String CHANNEL = "subscription";
    private static final int ID_EXPIRY = 1001;
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private Notify() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notify", Context.MODE_PRIVATE);
    }

    /** Persist the expiry and traffic snapshot of the account. */
    static void cache(Context context, Account account) {
        SharedPreferences.Editor edit = prefs(context).edit();
        // clear() also drops the "done_" markers, so after a logout and a new login the reminders
        // can fire again for the same expiry.
        if (account == null || account.state == Account.State.LOGGED_OUT
                || account.expires == null) {
            // Logged out or no expiry: forget the snapshot so a stale date
            // doesn't drive the home line and notifications.
            edit.clear();
        } else {
            edit.putLong("expiry", account.expires.getTime());
            // Stored as a float, so checkTraffic() compares it against 90 in the same units.
            edit.putFloat("traffic_percent", (float) account.trafficPercent);
        }
        edit.apply();
    }

    /** One concise line for the home screen, from the cached expiry. */
    static String subscriptionLine(Context context) {
        long expires = prefs(context).getLong("expiry", 0);
        if (expires <= 0) return "Войдите в приложение";
        long left = expires - System.currentTimeMillis();
        if (left <= 0) return "Подписка истекла — продлите";
        // Integer division floors the value, so 36 hours left gives 1 day and 20 hours gives 0,
        // which takes the "less than a day" branch.
        long days = left / DAY_MS;
        if (days < 1) return "Подписка: меньше суток";
        return "Подписка: ещё " + MainActivity.daysRu(days);
    }

    /** Re-derive reminders from the cached snapshot; each threshold fires
     * at most once per expiry. */
    static void check(Context context) {
        SharedPreferences prefs = prefs(context);
        // The traffic warning is checked before the expiry guard. cache() clears the percent
        // whenever it clears the expiry, so in practice both are present or both are absent.
        checkTraffic(context, prefs);
        long expires = prefs.getLong("expiry", 0);
        if (expires <= 0) return;
        long left = expires - System.currentTimeMillis();
        if (left <= 0) {
            if (once(prefs, "expired", expires)) {
                show(context, "Подписка закончилась",
                        "Продлите, чтобы снова подключаться к ECLIPSE");
            }
        } else if (left < DAY_MS) {
            if (once(prefs, "today", expires)) {
                show(context, "Подписка истекает сегодня",
                        "Продлите, чтобы VPN не отключился");
            }
        } else if (left <= 3 * DAY_MS) {
            // The value rounds up to the next whole day. For example, 2.5 days left gives 2 + 1 =
            // 3.
            long days = (left / DAY_MS) + 1;
            if (once(prefs, "soon", expires)) {
                show(context, "Подписка скоро закончится",
                        "Осталось " + MainActivity.daysRu(days) + ". Продлите в один тап");
            }
        }
    }

    private static void checkTraffic(Context context, SharedPreferences prefs) {
        float percent = prefs.getFloat("traffic_percent", -1f);
        // The default of -1 means a missing snapshot never warns.
        if (percent < 90f) return;
        // Days since the epoch in UTC, so the warning repeats at most once per UTC day while usage
        // stays at 90% or more.
        String day = String.valueOf(System.currentTimeMillis() / DAY_MS);
        if (day.equals(prefs.getString("done_traffic", ""))) return;
        prefs.edit().putString("done_traffic", day).apply();
        show(context, "Трафик почти исчерпан",
                "Использовано " + Math.round(percent) + "% лимита. "
                + "Докупите пакет или продлите подписку");
    }

    /** True exactly once per (threshold, expiry) pair; a renewed
     * subscription has a new expiry and therefore new reminders. */
    private static boolean once(SharedPreferences prefs, String key,
            long expires) {
        if (prefs.getLong("done_" + key, 0) == expires) return false;
        // The marker is written before show(), so a reminder counts as used even when show()
        // returns early because notifications are off.
        prefs.edit().putLong("done_" + key, expires).apply();
        return true;
    }

    private static void show(Context context, String title, String text) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) {
            return;
        }
        // Creating an existing channel id again is accepted by Android, so calling this on every
        // show is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "\u0420\u045f\u0420\u0455\u0420\u0491\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0454\u0420\u00b0",
                NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // Every reminder, including the traffic one, uses ID_EXPIRY, so a new notification
        // replaces the one currently shown.
        manager.notify(ID_EXPIRY, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_tile)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }
}
