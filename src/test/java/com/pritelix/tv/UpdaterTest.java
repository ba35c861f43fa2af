/*
 * Tests the self-update path. Updater compares StubServer's offered version and opens
 * PackageInstaller sessions, and InstallFlow tracks whether an install is under way or failed
 * silently. UpdateReceiver turns installer results into started activities, notifications and
 * flags. ShadowParams records the user-action choice of each session, so a test can see whether
 * the install was meant to be silent. Results are fed by calling UpdateReceiver directly with a
 * built intent, and asynchronous calls are awaited through latches or TestSupport.await.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.ShadowParams.class)
public class UpdaterTest {

    /** Records the user-action choice, which the installer's shadow does not keep. */
    @Implements(SessionParams.class)
    public static class ShadowParams {
        /**
         * Static so the test can read it after Updater builds its own SessionParams; setUp sets
         * -1, meaning no session was made yet.
         */
        static int userAction;

        @Implementation
        protected void setRequireUserAction(int action) {
            // Only the value is recorded; the platform setter does not run.
            userAction = action;
        }
    }

    private Application app;
    private PackageInstaller installer;

    @Before
    public void setUp() {
        TestSupport.fresh();
        app = RuntimeEnvironment.getApplication();
        installer = app.getPackageManager().getPackageInstaller();
        ShadowParams.userAction = -1;
    }

    @Test
    public void installsOnlyNewerOfferAndOneAtATime() {
        // An offer of 46 opens no session, while 47 opens one.
        StubServer.offerVersion(46);
        Updater.run(app, true);
        assertEquals(0, installer.getAllSessions().size());

        StubServer.offerVersion(47);
        Updater.run(app, true);
        assertEquals(1, installer.getAllSessions().size());
        // No result has come yet, so a second run leaves the install under way alone...
        Updater.run(app, true);
        assertEquals(1, installer.getAllSessions().size());
        // ...unless it is older than an hour.
        app.getSharedPreferences("install", Context.MODE_PRIVATE).edit()
                .putLong("started", System.currentTimeMillis() - 2 * 60 * 60 * 1000L).apply();
        Updater.run(app, true);
        assertEquals(2, installer.getAllSessions().size());
    }

    @Test
    public void silentInstallAsksTheUserOnlyAfterASilentFailure() throws Exception {
        // With no earlier failure, the session asks for no user action.
        Updater.run(app, true);
        assertEquals(SessionParams.USER_ACTION_NOT_REQUIRED, ShadowParams.userAction);

        // finish(false) ends the previous install without success. The silent-failure mark then
        // makes the next session require confirmation.
        InstallFlow.finish(app, false);
        InstallFlow.markSilentFailed(app);
        Updater.run(app, true);
        assertEquals(SessionParams.USER_ACTION_REQUIRED, ShadowParams.userAction);

        // A success clears the mark.
        InstallFlow.finish(app, true);
        Updater.run(app, true);
        assertEquals(SessionParams.USER_ACTION_NOT_REQUIRED, ShadowParams.userAction);
    }

    @Test
    public void checkNowInstallsWithConfirmationAndReports() throws Exception {
        // checkNow requires user action even on a first attempt, and its callback names the
        // version being installed.
        assertEquals("Устанавливаем версию 1.0.46-tv…", checkNow());
        assertEquals(SessionParams.USER_ACTION_REQUIRED, ShadowParams.userAction);
        assertEquals(1, installer.getAllSessions().size());

        StubServer.offerVersion(46);
        // With the offer lowered to 46, checkNow reports the app as up to date.
        assertTrue(checkNow().startsWith("Установлена последняя версия"));
    }

    @Test
    public void successFinishesTheInstallAndClearsTheNotice() {
        // begin succeeds with no install under way. A blocked result ends that install, so a
        // second begin succeeds too, and a notice is posted.
        assertTrue(InstallFlow.begin(app));
        receive(PackageInstaller.STATUS_FAILURE_BLOCKED, null, null);
        assertTrue(InstallFlow.begin(app));
        assertEquals(1, notifications().getAllNotifications().size());

        // Success removes the notice and the silent-failure mark, and leaves begin free again.
        receive(PackageInstaller.STATUS_SUCCESS, null, null);
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertFalse(InstallFlow.silentFailed(app));
        assertTrue(InstallFlow.begin(app));
    }

    @Test
    public void pendingUserActionShowsTheConfirmationOrANotice() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-action result that carries a confirmation intent starts it as an activity,
        // with no notice and no retry requested.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(InstallFlow.consumePending(app));
        assertTrue(notifications().getAllNotifications().isEmpty());

        // Without a confirmation to start, a notice offers it and the retry stays requested.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        assertEquals("Обновление готово", title(notifications().getNotification(72)));
        // consumePending returns the request once and then clears it.
        assertTrue(InstallFlow.consumePending(app));
        assertFalse(InstallFlow.consumePending(app));
    }

    @Test
    public void blockedAndOtherFailuresAreNamedInTheNotice() {
        // A generic failure whose message says installs are blocked gets the same text as
        // STATUS_FAILURE_BLOCKED and is marked as a silent failure.
        receive(PackageInstaller.STATUS_FAILURE, "Blocked by Play Protect", null);
        Notification notice = notifications().getNotification(72);
        assertEquals("Play Protect блокирует установку", title(notice));
        assertEquals(InstallFlow.describeFailure(PackageInstaller.STATUS_FAILURE_BLOCKED, null),
                notice.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(InstallFlow.silentFailed(app));

        // Any other message gets the generic title, with the raw message after a colon.
        receive(PackageInstaller.STATUS_FAILURE, "disk error", null);
        notice = notifications().getNotification(72);
        assertEquals("Обновление не установилось", title(notice));
        assertTrue(notice.extras.getString(Notification.EXTRA_TEXT).endsWith(": disk error"));
        // The storage failure status maps to STORAGE.
        assertEquals(InstallFlow.Problem.STORAGE,
                InstallFlow.problemForFailure(PackageInstaller.STATUS_FAILURE_STORAGE, null));
    }

    @Test
    public void changelogIsShownOnceAfterAnUpdate() throws Exception {
        // A first install remembers the version but shows nothing.
        assertEquals(List.of(), changelog());
        assertEquals(List.of(), changelog());

        // Storing 45 as the last version seen makes the current build count as an update, so one
        // non-empty text is delivered, then nothing on the next start.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putInt("seen_code", 45).apply();
        List<String> shown = changelog();
        assertEquals(1, shown.size());
        assertFalse(shown.get(0).isEmpty());
        assertEquals(List.of(), changelog());
    }

    @Test
    public void mainActivityRetriesTheInstallFromTheNotice() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, tap()).setup();
        awaitSessions(1);
        assertFalse(controller.get().getIntent().hasExtra(MainActivity.EXTRA_INSTALL_UPDATE));

        // The notice reaches a running activity through onNewIntent, between pause and resume.
        InstallFlow.finish(app, false);
        controller.pause().newIntent(tap()).resume();
        awaitSessions(2);
    }

    /** The intent of the install notice's tap. */
    private Intent tap() {
        return new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_INSTALL_UPDATE, true);
    }

    private String checkNow() throws Exception {
        List<String> out = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // The callback runs off the test thread, so a latch hands over the first text; 20 s covers
        // the network round trip.
        Updater.checkNow(app, text -> { out.add(text); done.countDown(); });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out.get(0);
    }

    /** What one start hands over; the negative cases never reach the network. */
    private List<String> changelog() throws Exception {
        List<String> out = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Updater.checkChangelog(app, text -> { out.add(text); done.countDown(); });
        // The wait's result is ignored: when nothing is handed over, the latch times out after one
        // second and an empty list is returned.
        done.await(1, TimeUnit.SECONDS);
        return out;
    }

    private void awaitSessions(int count) {
        TestSupport.await(count + " install sessions", () -> installer.getAllSessions().size() >= count);
        // await accepts at least count sessions, and this exact check then rejects any extra ones.
        assertEquals(count, installer.getAllSessions().size());
    }

    private void receive(int status, String message, Intent confirm) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) result.putExtra(Intent.EXTRA_INTENT, confirm);
        // The receiver is called directly with installer-style extras rather than through a
        // broadcast.
        new UpdateReceiver().onReceive(app, result);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String title(Notification notice) {
        assertTrue(notice != null);
        return notice.extras.getString(Notification.EXTRA_TITLE);
    }
}
