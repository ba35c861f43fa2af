/*
 * Drives the VPN service end to end under Robolectric. Each test either points the static
 * EclipseVpnService.targets list at chosen servers or saves a subscription, then sends a service
 * action through TestSupport. It then polls the service's static fields (status, serverName,
 * lastError, downTotal, upTotal) until the expected state appears. Because those fields outlive a
 * single test, setUp resets shared state and tearDown always sends "stop". The deadFirst and local
 * helpers build server lists where the first entry cannot be reached, so connecting has to move on
 * to the next one.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowVpnBuilder;
import stubs.StubServer;
import xray.XrayCore;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // starts proceed without a permission screen.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // Stops any tunnel a test left running, so its static status and counters do not carry
        // into the next test.
        TestSupport.deliver("stop");
    }

    static GoldButton button(View v) {
        return (GoldButton) TestSupport.find(v, x -> x instanceof GoldButton);
    }

    @Test
    public void connectButtonConnectsAndCountsBytes() throws Exception {
        Account.saveSubscription(app, StubServer.subscription());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(activity.getWindow().getDecorView()).performClick();
        // Under Robolectric the click only records the start intent; deliverStarted then hands
        // that recorded intent to the service.
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        assertNotEquals("Недоступный", EclipseVpnService.serverName);
        assertEquals("127.0.0.1", PublicIp.read());
        TestSupport.await("bytes counted", () -> EclipseVpnService.downTotal > 0);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        TestSupport.await("the status notification", () -> shadowOf(notices).getNotification(7) != null
                && String.valueOf(shadowOf(notices).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Подключено: "));
        // Advances the main looper's clock by one second so the screen's scheduled updates run
        // before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).contains("Подключено"));
    }

    /** The stand-in's servers with the one that does not answer first. */
    static List<XrayConfig.Server> deadFirst() {
        // Moves "Недоступный" to index 0 and keeps the rest in order, so [A, Недоступный, B]
        // becomes [Недоступный, A, B].
        List<XrayConfig.Server> out = new ArrayList<>();
        for (XrayConfig.Server s : XrayConfig.parseSubscription(StubServer.subscription()))
            if (s.name.equals("Недоступный")) out.add(0, s); else out.add(s);
        return out;
    }

    static XrayConfig.Server local(int port) {
        // A single plain VLESS link to localhost on the given port named "Local"; get(0) relies on
        // the link parsing to exactly one server.
        return XrayConfig.parseSubscription("vless://0b5c3e52-1e3a-4b4f-9a8e-3f7a9e1d2c4b@localhost:" + port + "?security=none#Local").get(0);
    }

    @Test
    public void failsOverPastADeadServerAndStops() throws Exception {
        EclipseVpnService.targets = EclipseVpnService.targetsFor(deadFirst(), null);
        TestSupport.deliver("start");
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        assertNotEquals("Недоступный", EclipseVpnService.serverName);
        // ShadowVpnBuilder.last records what the service passed to its last VPN builder: one /32
        // tunnel address.
        assertEquals(List.of("10.10.0.2/32"), ShadowVpnBuilder.last.addresses);
        TestSupport.deliver("stop");
        assertEquals(EclipseVpnService.Status.STOPPED, EclipseVpnService.status);
        assertNull(EclipseVpnService.serverName);
    }

    @Test
    public void noServerBlocksWithKillSwitchElseFailsAndSchedulesRetry() throws Exception {
        // Keeps only the non-answering server, so every connect attempt fails.
        List<XrayConfig.Server> dead = deadFirst().subList(0, 1);
        KillSwitch.setEnabled(app, true);
        EclipseVpnService.targets = EclipseVpnService.targetsFor(dead, null);
        TestSupport.deliver("start");
        TestSupport.await("BLOCKED", () -> EclipseVpnService.status == EclipseVpnService.Status.BLOCKED);
        assertNotNull(EclipseVpnService.lastError);
        TestSupport.deliver("stop");

        // Second half: the same failing targets without the kill switch, but with auto-connect on,
        // must end FAILED and leave reconnect job 43 pending.
        KillSwitch.setEnabled(app, false);
        Account.saveSubscription(app, StubServer.subscription());
        AutoConnect.setEnabled(app, true);
        TestSupport.deliver("start");
        TestSupport.await("FAILED and a retry", () -> EclipseVpnService.status == EclipseVpnService.Status.FAILED
                && app.getSystemService(JobScheduler.class).getPendingJob(43) != null);
    }

    @Test
    public void newNetworkRetriesABlockedTunnelAndChecksAConnectedOne() throws Exception {
        // Takes the first network callback the app registered with the connectivity service;
        // signalling it stands in for a network change.
        ConnectivityManager.NetworkCallback network =
                shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        KillSwitch.setEnabled(app, true);
        int port;
        // Binding port 0 gets a free port; closing it at once leaves nothing listening, so "Local"
        // refuses connections until a listener is opened.
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        List<XrayConfig.Server> servers = new ArrayList<>(List.of(local(port)));
        // Indices 1 and 2 skip the dead server at index 0, which assumes the subscription holds at
        // least three servers.
        servers.addAll(deadFirst().subList(1, 3));
        EclipseVpnService.targets = EclipseVpnService.targetsFor(servers.subList(0, 1), null);
        TestSupport.deliver("start");
        TestSupport.await("BLOCKED", () -> EclipseVpnService.status == EclipseVpnService.Status.BLOCKED);
        try (ServerSocket up = new ServerSocket(port)) {
            // The blocked tunnel waits 30 s between tries; a new network retries at once.
            network.onAvailable(null);
            TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        }
        TestSupport.deliver("stop");

        // Now "Local" is listed first and is listening, so the service connects to it; closing the
        // listener and signalling a new network must move the tunnel to one of the other two
        // servers.
        EclipseVpnService.targets = EclipseVpnService.targetsFor(servers, null);
        ServerSocket up = new ServerSocket(port);
        TestSupport.deliver("start");
        TestSupport.await("Local", () -> "Local".equals(EclipseVpnService.serverName));
        up.close();
        network.onAvailable(null);
        TestSupport.await("failover", () -> !"Local".equals(EclipseVpnService.serverName)
                && EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
    }

    @Test
    public void networkAutoConnectsFromTheSavedSubscription() {
        Account.saveSubscription(app, StubServer.subscription());
        AutoConnect.setEnabled(app, true);
        // With a saved subscription and auto-connect on, a network becoming available must start
        // the service with the "quick" action.
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next().onAvailable(null);
        assertEquals("quick", shadowOf(app).peekNextStartedService().getAction());
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        assertNotEquals("Недоступный", EclipseVpnService.serverName);
    }

    @Test
    public void quickStartWithoutTheScreenUsesTheStoredSettings() throws Exception {
        // a new process that shows no screen: the core knows no files folder, ad blocking starts as on
        XrayCore.init(null);
        AdBlock.setEnabled(app, true);
        // The stored "adblock" preference says off while the in-memory flag says on; the final
        // check, with no dns hosts in the config, shows the stored value wins.
        app.getSharedPreferences("tv_settings", 0).edit().putBoolean("adblock", false).commit();
        Routing.load(app, Routing.Mode.SMART, true);
        Routing.set(app, Routing.Mode.SMART);
        Account.saveSubscription(app, StubServer.subscription());
        // Reruns application startup as a fresh process would, before any screen exists.
        app.onCreate();
        TestSupport.deliver("quick");
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        // The port given to local is irrelevant here, since the config is only built and never
        // run.
        assertFalse(XrayConfig.config(local(1), null).getJSONObject("dns").has("hosts"));
    }

    @Test
    public void aSecondConnectionCountsFromZero() throws Exception {
        // Only the two answering servers are used, so both sessions connect.
        EclipseVpnService.targets = EclipseVpnService.targetsFor(deadFirst().subList(1, 3), null);
        TestSupport.deliver("start");
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        assertEquals("127.0.0.1", PublicIp.read());
        TestSupport.await("bytes counted", () -> EclipseVpnService.downTotal > 0);
        TestSupport.deliver("stop");
        TestSupport.deliver("start");
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        // Gives the second session time to report any counts; the sum must stay 0, proving the
        // totals were reset rather than kept from the first session.
        Thread.sleep(2_000);
        assertEquals(0, EclipseVpnService.downTotal + EclipseVpnService.upTotal);
    }

    @Test
    public void aTunnelThatKeepsFailingIsRetriedLaterEachTime() {
        // The .example top-level domain never resolves, so every attempt fails.
        Account.saveSubscription(app, "vless://805c8421-65e8-4129-99d3-d2f3a703fd21@dead.vpn.example:8443?security=tls#Dead");
        AutoConnect.setEnabled(app, true);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Each failed automatic attempt doubles job 43's minimum latency: 120 s after the first,
        // then 240 s, then 480 s.
        for (long wait : new long[] {120_000L, 240_000L, 480_000L}) {
            // the reconnect job comes once the last wait is over
            app.getSharedPreferences("settings", 0).edit().putLong("auto_last", 0).commit();
            AutoConnect.tryStart(app);
            TestSupport.deliverStarted();
            TestSupport.await("a retry after " + wait, () -> EclipseVpnService.status == EclipseVpnService.Status.FAILED
                    && jobs.getPendingJob(43) != null && jobs.getPendingJob(43).getMinLatencyMillis() == wait);
        }
    }
}
