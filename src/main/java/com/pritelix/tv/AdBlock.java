package com.pritelix.tv;

import android.content.Context;

import org.json.JSONObject;

/**
 * Блокировка рекламы: ad/tracker-домены направляются на 127.0.0.1 через раздел hosts конфига.
 */
public final class AdBlock {

    private AdBlock() { /* утилита */ }

    private static final String PREFS = "tv_settings";
    private static final String KEY = "adblock";
    /** Текущее состояние блокировки в этом процессе. */
    private static volatile boolean active = true;

    /**
     * Returns the stored choice; a missing key or any exception while reading yields true.
     */
    public static boolean enabled(Context c) {
        try { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true); }
        catch (Exception e) { return true; }
    }

    public static void setEnabled(Context c, boolean on) {
        // The flag is set before the preference write, so apply sees the new value even if that
        // write fails.
        active = on;
        try { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply(); }
        catch (Exception ignored) { }
    }

    public static boolean isActive() { return active; }

    /** Добавляет домены в hosts конфига, если блокировка активна. */
    public static void apply(JSONObject o) {
        // Only the in-process flag is checked here, never the preferences.
        if (!active) return;
        try {
            JSONObject hosts = o.optJSONObject("hosts");
            // An existing hosts object is reused, so its other entries stay; it is created and
            // attached only when absent.
            if (hosts == null) { hosts = new JSONObject(); o.put("hosts", hosts); }
            for (String d : DOMAINS) {
                hosts.put(d, "127.0.0.1");
                hosts.put("www." + d, "127.0.0.1");
            }
        } catch (Exception ignored) { }
    }

    /** Список ad/tracker-доменов. */
    private static final String[] DOMAINS = {
            // Google рекламная инфраструктура
            "doubleclick.net", "googleadservices.com", "googlesyndication.com",
            "googleads.g.doubleclick.net", "pubads.g.doubleclick.net", "securepubads.g.doubleclick.net",
            "pagead2.googlesyndication.com", "tpc.googlesyndication.com", "ad.doubleclick.net",
            "static.doubleclick.net", "s0.2mdn.net", "s1.2mdn.net", "s2.2mdn.net",
            "imasdk.googleapis.com", "adservice.google.com", "ads.youtube.com",
            "googleads4.g.doubleclick.net",
            // Прочие рекламные сети
            "adserver.com", "ads.yahoo.com", "advertising.com",
            "adnxs.com", "rubiconproject.com", "pubmatic.com", "openx.net",
            "criteo.com", "criteo.net",
            "taboola.com", "outbrain.com",
            "ads.tiktok.com", "ads-api.tiktok.com", "analytics.tiktok.com",
            "app-measurement.com", "firebase-settings.crashlytics.com",
            "scorecardresearch.com", "doubleverify.com",
            "moatads.com", "adsafeprotected.com",
            // In-game/mobile ad networks
            "adcolony.com", "applovin.com", "unityads.unity3d.com",
            "vungle.com", "ironsrc.com", "supersonicads.com",
            "chartboost.com", "inmobi.com", "mopub.com",
            "amazon-adsystem.com", "aax.amazon-adsystem.com",
            // Соцтрекинг/аналитика рекламы
            "ads.linkedin.com", "an.facebook.com", "graph.facebook.com", "connect.facebook.net",
    };

    /**
     * Counts listed domains, not hosts entries; apply writes up to twice this number.
     */
    public static int ruleCount() { return DOMAINS.length; }
}
