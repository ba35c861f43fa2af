/*
 * Robolectric tests for the app's background work. They cover the maintenance job (id 42), which
 * syncs the subscription, opens an install session, posts reminders and auto-connects, and the
 * reconnect job (id 43), which only retries the tunnel. Other tests check that retry delays double
 * after failures, that reminders fire at the right thresholds, that imported links are
 * redownloaded, that routing profiles load and fall back to the cache, and that login falls back
 * to a mirror. Each test starts from TestSupport.fresh() with VPN consent already granted, and its
 * helpers write the saved state that the code under test reads.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * StubServer serves its current subscription at this link, so tests compare the saved body
     * with StubServer.subscription() to tell whether a sync happened.
     */
    static final String SUB_URL = "https://vpn-portal.example/sub/k7-c2b7f1e04a9d";
    /**
     * One day in milliseconds; the reminder tests place the expiry at whole days and fractions of
     * a day from now.
     */
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        TestSupport.fresh();
        // A null prepare result makes VpnService.prepare report consent as already given, so start
        // requests go straight to the service.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Brings the primary server back after the mirror test, so later tests are not left
        // talking to the mirror.
        StubServer.primaryDown(false);
    }

    /** Runs MaintenanceJob with the given job id and waits until it reports finished. */
    private void runJob(int id) throws Exception {
        MaintenanceJob job = Robolectric.buildService(MaintenanceJob.class).create().get();
        // Robolectric gives framework classes a no-argument constructor; the id is all the job reads
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "jobId", id);
        // A true result means the job keeps working after onStartJob returns, so the shadow is
        // polled until jobFinished has been called.
        assertTrue(job.onStartJob(params));
        TestSupport.await("job " + id, () -> shadowOf(job).getIsJobFinished());
    }

    /** An imported subscription with a link, saved with a stale body. */
    private void importWithUrl(String url) {
        SubscriptionShare.Imported sub = new SubscriptionShare.Imported();
        sub.url = url;
        // This body differs from StubServer.subscription(), so a later equals check shows whether
        // a sync replaced it.
        sub.body = "vless://805c8421-65e8-4129-99d3-d2f3a703fd21@nl.vpn.example:8443?security=tls#old";
        assertTrue(SubscriptionShare.save(app, sub));
    }

    /** Title and text of the reminder shown by Notify.check, or null; the shade is cleared. */
    private String remind() {
        Notify.check(app);
        Notification n = shadowOf(notes).getNotification(1001);
        // Cancelling clears notification 1001, so the next call sees only what Notify.check posts
        // at that moment and can show that a reminder is not repeated.
        notes.cancelAll();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Caches an active account with the given expiry time and traffic percentage; Notify reads
     * this snapshot for both reminders and the subscription line without any sign-in.
     */
    private void snapshot(long expires, double traffic) {
        Account a = new Account();
        a.state = Account.State.ACTIVE;
        a.expires = new Date(expires);
        a.trafficPercent = traffic;
        Notify.cache(app, a);
    }

    @Test
    public void maintenanceJobSyncsUpdatesRemindsAndAutoConnects() throws Exception {
        // Signing in and setting the key to expire in two days lets the activity's setup fetch an
        // account whose expiry drives the reminder text asserted after the job runs.
        assertNull(Login.withCode(StubServer.LOGIN_CODE));
        StubServer.keyExpiresInDays(2);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.await("the account's expiry", () -> Notify.subscriptionLine(app).startsWith("Подписка: ещё"));
        importWithUrl(SUB_URL);
        AutoConnect.setEnabled(app, true);
        runJob(42);
        TestSupport.await("the synced subscription", () -> StubServer.subscription().equals(Account.savedSubscription(app)));
        // Exactly one package installer session shows that the job also opened an install session.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(remind().startsWith("Подписка скоро закончится: Осталось 2 дня"));
        // The auto-connect step asks for the service with the "quick" action.
        assertEquals("quick", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void reconnectJobOnlyRetriesTheTunnel() throws Exception {
        importWithUrl(SUB_URL);
        // A two-day expiry and 95% traffic would both trigger reminders, so the missing
        // notification 1001 shows that job 43 skips reminders.
        snapshot(System.currentTimeMillis() + 2 * DAY, 95);
        AutoConnect.setEnabled(app, true);
        runJob(43);
        assertEquals("quick", shadowOf(app).getNextStartedService().getAction());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNull(shadowOf(notes).getNotification(1001));
        // The stale body is still saved, so job 43 did not sync the subscription either.
        assertFalse(StubServer.subscription().equals(Account.savedSubscription(app)));
    }

    @Test
    public void jobsAreScheduledAtStartAndAfterFailures() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Job 42 is already pending after app start, repeating every 3 × 3,600,000 ms = three
        // hours.
        assertEquals(3 * 3_600_000L, jobs.getPendingJob(42).getIntervalMillis());
        Account.saveSubscription(app, StubServer.subscription());
        AutoConnect.setEnabled(app, true);
        AutoConnect.scheduleRetry(app);
        // With a subscription saved and auto-connect on, the first retry waits 120,000 ms, that is
        // two minutes.
        assertEquals(120_000L, jobs.getPendingJob(43).getMinLatencyMillis());
        // the service cannot be started: the second failure waits twice as long
        AutoConnect.tryStart(new ContextWrapper(app) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        });
        // The failed foreground start counts as a second failure and doubles the delay to 240,000
        // ms.
        assertEquals(240_000L, jobs.getPendingJob(43).getMinLatencyMillis());
    }

    @Test
    public void remindersFireOncePerExpiryAndForSpentTraffic() {
        long now = System.currentTimeMillis();
        // With no cached account there is nothing to remind about, and the line asks the user to
        // sign in.
        assertNull(remind());
        assertEquals("Войдите в приложение", Notify.subscriptionLine(app));
        // At 2.5 days left the line reports 2 whole days while the reminder reports 3, so the two
        // round the remaining time differently.
        snapshot(now + DAY * 5 / 2, 40);
        assertEquals("Подписка: ещё 2 дня", Notify.subscriptionLine(app));
        assertTrue(remind().startsWith("Подписка скоро закончится: Осталось 3 дня"));
        // A second check for the same expiry posts nothing, so each expiry stage is reminded once.
        assertNull(remind());
        // A quarter day left falls under one day, which gives both the "less than a day" line and
        // the "expires today" reminder.
        snapshot(now + DAY / 4, 40);
        assertEquals("Подписка: меньше суток", Notify.subscriptionLine(app));
        assertTrue(remind().startsWith("Подписка истекает сегодня"));
        snapshot(now - DAY / 4, 40);
        assertEquals("Подписка истекла — продлите", Notify.subscriptionLine(app));
        assertTrue(remind().startsWith("Подписка закончилась"));
        // The expired reminder is not repeated either.
        assertNull(remind());
        snapshot(now + 10 * DAY, 89);
        // 89% traffic stays quiet while 95% fires, so the traffic threshold lies above 89 and at
        // most 95.
        assertNull(remind());
        snapshot(now + 10 * DAY, 95);
        assertTrue(remind().startsWith("Трафик почти исчерпан: Использовано 95% лимита"));
    }

    @Test
    public void importedSubscriptionIsRedownloadedWithoutHwidAndKeptOnFailure() {
        // Giving the device an ANDROID_ID makes the null lastHwid at the end show that the
        // imported link is fetched without sending a device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-device");
        importWithUrl("https://vpn-portal.example/sub/gone");
        String old = Account.savedSubscription(app);
        // The refresh is retried until the "fails" counter in the "subsync" preferences reaches 1;
        // after that failure the old body must still be saved.
        TestSupport.await("a failed refresh", () -> {
            SubscriptionSync.refreshIfDue(app);
            return app.getSharedPreferences("subsync", 0).getInt("fails", 0) == 1;
        });
        assertEquals(old, Account.savedSubscription(app));
        importWithUrl(SUB_URL);
        // Re-importing with a working link is polled until the refresh replaces the saved body
        // with the server's copy.
        TestSupport.await("the refreshed copy", () -> {
            SubscriptionSync.refreshIfDue(app);
            return StubServer.subscription().equals(Account.savedSubscription(app));
        });
        assertNull(StubServer.lastHwid());
    }

    @Test
    public void routingLoadsProfilesAndGeoFilesAndFallsBackToTheCache() throws Exception {
        // Mode ALL with a refresh returns no profile at all.
        assertNull(Routing.load(app, Routing.Mode.ALL, true));
        try {
            // Without a refresh and with an empty cache there is nothing to return, so load
            // throws.
            Routing.load(app, Routing.Mode.BS, false);
            fail("nothing cached yet");
        } catch (Exception expected) { }
        assertEquals("Белые списки", Routing.load(app, Routing.Mode.BS, true).getString("Name"));
        assertEquals("Умный", Routing.load(app, Routing.Mode.SMART, true).getString("Name"));
        // Loading the profiles also downloads both geo files, each at least 1024 bytes.
        for (String geo : new String[] {"geoip.dat", "geosite.dat"})
            assertTrue(new File(app.getFilesDir(), geo).length() >= 1024);
        // Once cached, SMART loads without a refresh.
        assertEquals("Умный", Routing.load(app, Routing.Mode.SMART, false).getString("Name"));
        // a refresh that cannot reach the server keeps the cached profile
        Files.writeString(new File(app.getFilesDir(), "routing-smart.json").toPath(), "{\"Name\":\"cached\"}");
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        try {
            assertEquals("cached", Routing.load(app, Routing.Mode.SMART, true).getString("Name"));
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void loginMovesToAMirrorWhenThePrimaryIsDown() {
        StubServer.primaryDown(true);
        assertNull(Login.withCode(StubServer.LOGIN_CODE));
        // After the primary fails, login succeeds and Mirrors.base() reports the mirror in use.
        assertEquals("https://control-mirror.example", Mirrors.base());
        assertEquals(List.of("https://a.example", "https://b.example"), Mirrors.parseList(
                "[\"https://a.example/\", \"http://c.example\", \"https://control.example/\", \"https://a.example\", \"https://b.example//\"]"));
        // Nine valid entries are capped at eight.
        assertEquals(8, Mirrors.parseList("[\"https://1.example\",\"https://2.example\",\"https://3.example\",\"https://4.example\","
                + "\"https://5.example\",\"https://6.example\",\"https://7.example\",\"https://8.example\",\"https://9.example\"]").size());
        // Input that is not JSON yields an empty list rather than an exception.
        assertTrue(Mirrors.parseList("not json").isEmpty());
    }
}
