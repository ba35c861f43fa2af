package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically re-downloads the saved subscription in the background.
 * Failures are counted and retried later; the last good copy keeps working.
 */
final class SubscriptionSync {
    /** How often to re-fetch the subscription. */
    private static final long EVERY_MS = 6 * 60 * 60 * 1000;

    /**
     * After a failed refresh attempt, how long to wait before trying again.
     * This grows with consecutive failures up to the regular six-hour interval.
     */
    private static final long RETRY_MS = 30 * 60 * 1000;

    /** Upper bound of the retry delay. */
    private static final long RETRY_MAX_MS = EVERY_MS;

    private static final String TAG = "Eclipse";

    /**
     * Held while a refresh thread runs, so overlapping calls start at most one download.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    private SubscriptionSync() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("subsync", Context.MODE_PRIVATE);
    }

    /** Track the URL currently saved; resets the clock when the key changes. */
    static void remember(Context context, String url) {
        SharedPreferences sp = prefs(context);
        if (url.equals(sp.getString("url", null))) {
            return;
        }
        // A new URL zeroes both timestamps, so the next refreshIfDue call is overdue at once. The
        // failure count is kept.
        sp.edit().putString("url", url).putLong("at", 0).putLong("tried", 0).apply();
    }

    /** Drop all tracking. */
    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Refresh the saved subscription in the background if it is overdue.
     * Safe to call often; it throttles itself.
     */
    static void refreshIfDue(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sp = prefs(appContext);
        String url = sp.getString("url", null);
        if (url == null || !Account.hasSavedSubscription(appContext)) {
            return;
        }
        long now = System.currentTimeMillis();
        int fails = sp.getInt("fails", 0);
        // Backoff doubles with each failure, capped at four doublings and at six hours. 0 fails
        // gives 30 min, 1 gives 60, 2 gives 120, 3 gives 240, and 4 or more gives 480, cut to 360.
        long retryMs = Math.min(RETRY_MS << Math.min(fails, 4), RETRY_MAX_MS);
        // "at" is the last successful refresh, so nothing runs within six hours of it.
        if (now - sp.getLong("at", 0) < EVERY_MS) return;
        if (now - sp.getLong("tried", 0) < retryMs) {
            return;
        }
        // The flag is claimed after every early return, so it is never left set without a thread
        // to clear it.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            try {
                refresh(appContext, sp, url, now);
            } catch (Exception e) {
                sp.edit().putInt("fails", sp.getInt("fails", 0) + 1).apply();
                Log.w(TAG, "subscription refresh failed", e);
            } finally {
                running.set(false);
            }
        }, "subscription-sync").start();
    }

    private static void refresh(Context context, SharedPreferences sp, String url,
            long now) throws Exception {
        // Stamped before the request, so later calls wait out retryMs however this attempt ends.
        sp.edit().putLong("tried", now).apply();
        String deviceId = SubscriptionShare.isImported(context) ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Http.Reply reply = Http.send(url, null, 15000, null, deviceId);
        if (reply.code != 200) {
            throw new Exception("HTTP " + reply.code);
        }
        List<?> fresh = XrayConfig.parseSubscription(reply.text);
        if (fresh.isEmpty()) {
            sp.edit().putInt("fails", sp.getInt("fails", 0) + 1).apply();
            Log.w(TAG, "refreshed subscription has no supported servers, the saved copy stays");
            return;
        }
        // Re-checked after the download. If tracking or the saved subscription went away
        // meanwhile, the result is dropped.
        if (sp.getString("url", null) == null || !Account.hasSavedSubscription(context)) {
            return;
        }
        Account.saveSubscription(context, reply.text);
        // "at" takes the attempt's start time, not its end time.
        sp.edit().putLong("at", now).putInt("fails", 0).apply();
        Log.i(TAG, "subscription refreshed: " + fresh.size() + " servers");
    }
}
