package com.pritelix.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import xray.XrayCore;

/**
 * The VPN connection: a tun interface from VpnService.Builder with the Xray core behind it.
 * Actions: "start" (targets set by MainActivity), "quick" (targets built from the saved
 * subscription, for the widget and AutoConnect) and "stop". The state lives in static fields, which
 * the screen, the widget and the background jobs read.
 */
public class EclipseVpnService extends VpnService {
    private static final String TAG = "Eclipse";
    private static final String CHANNEL = "vpn";
    private static final int NOTICE_ID = 7, FAIL_ID = 8;
    /** How long a check of a server may take. */
    private static final int CHECK_MS = 3_000;
    /** Pause between attempts while the kill switch holds traffic back. */
    private static final long BLOCKED_RETRY_MS = 30_000L;

    public enum Status { STOPPED, CONNECTING, CONNECTED, BLOCKED, FAILED }

    /** One core config and the server it leads to. */
    static final class Target {
        final XrayConfig.Server server;
        final JSONObject config;

        Target(XrayConfig.Server server, JSONObject config) {
            this.server = server;
            this.config = config;
        }
    }

    public static volatile Status status = Status.STOPPED;
    public static volatile String serverName, protocolLabel, lastError;
    /** Speeds in bits per second, totals in bytes, ping in ms (0 when unknown). */
    public static volatile long pingMs, downBps, upBps, downTotal, upTotal;
    /** True while MainActivity is on screen; failures then need no notification. */
    public static volatile boolean uiVisible;
    /** What "start" connects to, in this order. */
    static volatile List<Target> targets = new ArrayList<>();

    /** Wakes the worker early: a health check while connected, a retry while blocked. */
    private static final Object wake = new Object();
    private static boolean wakeRequested;

    /** One tunnel per process, whichever service instance got the intent. */
    private static final XrayCore core = new XrayCore();
    private static ParcelFileDescriptor tun;
    private static volatile Thread worker;

    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Points the core at the files folder, where Routing keeps geoip.dat and geosite.dat. */
    static void initCore(Context ctx) {
        XrayCore.init(ctx.getFilesDir().getAbsolutePath());
    }

    /** The servers that answered, fastest first; empty when none answered. */
    static List<XrayConfig.Server> fastRank(Context ctx, List<XrayConfig.Server> servers) {
        List<XrayConfig.Server> ranked = ConnectCache.tcpRank(ConnectCache.prioritize(ctx, servers));
        if (!ranked.isEmpty()) ConnectCache.rememberOrder(ctx, ranked);
        return ranked;
    }

    /** One core config per server, in the servers' order. */
    static List<Target> targetsFor(List<XrayConfig.Server> servers, JSONObject routing) throws Exception {
        List<Target> out = new ArrayList<>();
        for (XrayConfig.Server s : servers) out.add(new Target(s, XrayConfig.config(s, routing)));
        return out;
    }

    static void requestHealthCheck() { wakeWorker(); }

    static void requestRetryNow() { wakeWorker(); }

    private static void wakeWorker() {
        synchronized (wake) { wakeRequested = true; wake.notifyAll(); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("stop".equals(action)) {
            AutoConnect.userStop(this);
            shutdown();
        } else if ("start".equals(action) || "quick".equals(action)) {
            startForeground(NOTICE_ID, notice("ECLIPSE", "Подключение…", true));
            status = Status.CONNECTING;
            changed();
            List<Target> list = targets;
            Thread old = worker;
            if (old != null) old.interrupt();
            Thread w = new Thread(() -> work("quick".equals(action) ? null : list), "vpn-worker");
            worker = w;
            w.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        shutdown();
    }

    /** Connects, then watches the connection until stopped; null list means "quick". */
    private void work(List<Target> list) {
        synchronized (wake) { wakeRequested = false; }
        try {
            if (list == null) list = quickTargets();
            if (list.isEmpty()) throw new IOException("Нет серверов для подключения");
            synchronized (EclipseVpnService.class) {
                if (tun == null) {
                    Builder builder = new Builder().setSession("ECLIPSE")
                            .addAddress("10.10.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1");
                    SplitTunnel.apply(builder, this);
                    tun = builder.establish();
                }
                if (tun == null) throw new IOException("Android не выдал VPN-интерфейс");
            }
            downTotal = upTotal = 0;
            int at = connect(list, 0);
            long lastDown = core.downlink(), lastUp = core.uplink(), lastAt = System.nanoTime();
            while (mine()) {
                if (at < 0) {
                    if (!KillSwitch.enabled(this)) { fail(); return; }
                    // Kill switch: the tunnel stays up with no core behind it, so traffic is held
                    // back until a server answers again.
                    core.stop();
                    set(Status.BLOCKED);
                    pause(BLOCKED_RETRY_MS);
                    if (mine()) at = connect(list, 0);
                    continue;
                }
                pause(1_000);
                long down = core.downlink(), up = core.uplink(), now = System.nanoTime();
                long elapsedMs = Math.max(1, (now - lastAt) / 1_000_000);
                // The core's counters run on across connections and may start again on failover.
                long gotDown = Math.max(0, down - lastDown), gotUp = Math.max(0, up - lastUp);
                downBps = gotDown * 8_000 / elapsedMs;
                upBps = gotUp * 8_000 / elapsedMs;
                downTotal += gotDown;
                upTotal += gotUp;
                lastDown = down; lastUp = up; lastAt = now;
                XrayConfig.Server server = list.get(at).server;
                long ping = XrayConfig.tcpPing(server.host(), server.port(), CHECK_MS);
                if (ping >= 0) { pingMs = ping; continue; }
                // The server stopped answering: fail over to the next ones.
                if (mine()) at = connect(list, at + 1);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            Log.w(TAG, "tunnel failed", e);
            lastError = e.getMessage();
            if (mine()) fail();
        }
    }

    /** Tries every target once, starting at from; the index of the one that works, or -1. */
    private int connect(List<Target> list, int from) throws InterruptedException {
        for (int i = 0; i < list.size(); i++) {
            if (!mine()) throw new InterruptedException();
            int at = (from + i) % list.size();
            Target t = list.get(at);
            set(Status.CONNECTING);
            try {
                core.start(t.config.toString(), tun.getFd());
                if (XrayConfig.tcpPing(t.server.host(), t.server.port(), CHECK_MS) < 0)
                    throw new IOException("Сервер " + t.server.name + " не отвечает");
            } catch (IOException e) {
                core.stop();
                lastError = e.getMessage();
                continue;
            }
            serverName = t.server.name;
            protocolLabel = t.server.protocolLabel();
            lastError = null;
            ConnectCache.rememberServer(this, t.server.name);
            AutoConnect.connected(this);
            set(Status.CONNECTED);
            return at;
        }
        if (lastError == null) lastError = "Серверы недоступны";
        return -1;
    }

    private List<Target> quickTargets() throws Exception {
        String saved = Account.savedSubscription(this);
        List<XrayConfig.Server> servers = saved == null ? new ArrayList<>() : XrayConfig.parseSubscription(saved);
        if (servers.isEmpty()) throw new IOException("Нет сохранённой подписки");
        List<XrayConfig.Server> ranked = fastRank(this, servers);
        if (!ranked.isEmpty()) servers = ranked;
        JSONObject routing = null;
        try { routing = Routing.load(this, Routing.current(this), false); } catch (Exception ignored) { }
        return targetsFor(servers, routing);
    }

    /** No server works and no kill switch: FAILED, a retry scheduled, the service stopped. */
    private void fail() {
        worker = null;
        core.stop();
        closeTun();
        status = Status.FAILED;
        AutoConnect.scheduleRetry(this);
        ui.post(() -> {
            // On screen, MainActivity shows the failure itself.
            if (!uiVisible) getSystemService(NotificationManager.class).notify(FAIL_ID,
                    notice("Не удалось подключиться", String.valueOf(lastError), false));
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            EclipseWidget.updateAll(this);
        });
    }

    private void shutdown() {
        Thread w = worker;
        worker = null;
        if (w != null) w.interrupt();
        core.stop();
        closeTun();
        status = Status.STOPPED;
        serverName = protocolLabel = null;
        pingMs = downBps = upBps = downTotal = upTotal = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        EclipseWidget.updateAll(this);
    }

    private static synchronized void closeTun() {
        if (tun != null) try { tun.close(); } catch (IOException ignored) { }
        tun = null;
    }

    /** Whether the current thread is still the live worker. */
    private static boolean mine() { return Thread.currentThread() == worker; }

    private static void pause(long ms) throws InterruptedException {
        synchronized (wake) {
            if (!wakeRequested) wake.wait(ms);
            wakeRequested = false;
        }
    }

    private void set(Status s) {
        if (!mine() || status == s) return;
        status = s;
        changed();
    }

    /** The widget and the status notification follow each change. */
    private void changed() {
        Status s = status;
        String text = s == Status.CONNECTED ? "Подключено: " + MainActivity.prettyServer(serverName)
                : s == Status.BLOCKED ? "Kill Switch: интернет заблокирован" : "Подключение…";
        ui.post(() -> {
            if (worker == null) return;
            getSystemService(NotificationManager.class).notify(NOTICE_ID, notice("ECLIPSE", text, true));
            EclipseWidget.updateAll(this);
        });
    }

    private Notification notice(String title, String text, boolean ongoing) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN",
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_tile)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
