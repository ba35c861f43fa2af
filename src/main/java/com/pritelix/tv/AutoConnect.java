package com.pritelix.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

/**
 * Авто-подключение. Включается пользователем (тумблер). Туннель поднимается по сигналу сети
 * (App.onCreate), если VPN-разрешение уже выдано и подписка сохранена.
 * После явного «Отключить» не поднимаемся до ручного подключения: флаг «дежурства» (auto_armed)
 * снимается.
 */
final class AutoConnect {

    private static final String TAG = "Eclipse";

    /** Потолок паузы между попытками: 1, 2, 4, 8, 15 мин. */
    private static final long MAX_RETRY_MS = 15 * 60_000L;
    /** Начальная пауза между попытками; удваивается с каждой неудачей. */
    private static final long MIN_INTERVAL_MS = 60_000L;
    /** После стольких неудач подряд повтор больше не планируется. */
    private static final int MAX_FAILS = 5;

    private AutoConnect() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("auto_connect", false);
    }

    /** Тумблер; «дежурство» включается, только если подписка уже сохранена. Счётчик неудач — с нуля. */
    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("auto_connect", on)
                .putBoolean("auto_armed", on && Account.hasSavedSubscription(c)).putInt("auto_fail", 0).apply();
    }

    /** Туннель встал: дежурим дальше, счётчик попыток с нуля. */
    static void connected(Context c) {
        // With the toggle off, the stored state is left unchanged.
        if (!enabled(c)) return;
        prefs(c).edit().putBoolean("auto_armed", true).putInt("auto_fail", 0).apply();
    }

    /** Явное «Отключить»: дальше не поднимаемся до ручного «Подключиться». */
    static void userStop(Context c) {
        // This disarms regardless of the toggle; only connected() arms again.
        prefs(c).edit().putBoolean("auto_armed", false).putInt("auto_fail", 0).apply();
    }

    /** Попытаться (пере)поднять туннель по сигналу сети; поднимает только при готовности. */
    static void tryStart(Context c) {
        try {
            if (!wantsRetry(c)) return;

            long now = System.currentTimeMillis();
            SharedPreferences p = prefs(c);
            long need = backoff(p.getInt("auto_fail", 0));
            long last = p.getLong("auto_last", 0);
            // A stored time in the future means the clock went back; treating it as 0 lets the
            // attempt proceed now.
            if (last > now) last = 0; // часы ушли назад — не ждём
            // E.g. after 2 failures, 4 min must pass since the last attempt.
            if (now - last < need) return; // слишком рано — подождём следующей сети

            // VPN-разрешение не выдано или нет подписки — ждём ручного «Подключиться».
            if (VpnService.prepare(c) != null || !Account.hasSavedSubscription(c)) return;

            c.startForegroundService(new Intent(c, EclipseVpnService.class).setAction("quick"));
            // Success here means only that the service was started. A tunnel that then fails is
            // counted by scheduleRetry.
            p.edit().putLong("auto_last", now).apply();
            Log.i(TAG, "auto-connect started");
        } catch (Exception e) {
            SharedPreferences p = prefs(c);
            int fail = p.getInt("auto_fail", 0) + 1;
            long need = backoff(fail);
            // auto_last is set here so that tryStart also waits out the new backoff.
            p.edit().putInt("auto_fail", fail).putLong("auto_last", System.currentTimeMillis()).apply();
            Log.w(TAG, "auto-connect failed (" + e.getClass().getSimpleName()
                    + ") after " + fail + " tries, next retry in " + need / 1000 + " s", e);
            // Retries are scheduled for failures 1 to 5. After that, only network signals can
            // trigger another attempt.
            if (fail <= MAX_FAILS) MaintenanceJob.scheduleReconnect(c, need);
        }
    }

    /** Нужно ли поднимать туннель: тумблер включён, дежурство активно и туннель не занят. */
    static boolean wantsRetry(Context c) {
        if (!enabled(c) || !prefs(c).getBoolean("auto_armed", false)) return false;
        EclipseVpnService.Status st = EclipseVpnService.status;
        // BLOCKED is excluded because App handles it with requestRetryNow.
        return st != EclipseVpnService.Status.CONNECTED && st != EclipseVpnService.Status.CONNECTING
                && st != EclipseVpnService.Status.BLOCKED;
    }

    /** Туннель не встал — учесть неудачу и запланировать повтор. */
    static void scheduleRetry(Context c) {
        if (!wantsRetry(c)) return;
        SharedPreferences p = prefs(c);
        int fail = p.getInt("auto_fail", 0) + 1;
        // auto_last is not touched here, so a network signal may try again before the scheduled
        // retry.
        p.edit().putInt("auto_fail", fail).apply();
        MaintenanceJob.scheduleReconnect(c, backoff(fail));
    }

    /** 1, 2, 4, 8, 15 мин; дальше потолок. */
    private static long backoff(int fail) {
        // The shift is capped at 4: 60 000 << 4 = 960 000 ms (16 min), which the ceiling cuts to
        // 900 000 ms (15 min). fail 0 gives 1 min.
        return Math.min(MIN_INTERVAL_MS << Math.min(fail, 4), MAX_RETRY_MS);
    }
}
