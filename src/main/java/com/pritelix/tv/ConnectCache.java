/*
 * Keeps, for each network transport type, the last working server name and a preferred server
 * order in private SharedPreferences, and uses them to reorder a server list before connecting.
 * Keys are the legacy names plus a network suffix, so the wifi, mobile, ethernet and other slots
 * are stored separately. The first read on any network moves old unsuffixed values into that
 * network's slot. prioritize merges lastServer and order. tcpRank separately sorts servers by TCP
 * connect delay through XrayConfig. networkKey is re-evaluated each time a key is built, so a
 * network change between calls can read one slot and write another.
 */
package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

import com.pritelix.tv.XrayConfig.Server;

/** Кэш для моментального подключения + параллельный TCP-пинг. */
final class ConnectCache {
    // Кэш выбора привязан к типу сети. Старые ключи без типа сети
    // читаются только как источник миграции и удаляются после переноса.
    private static final String PREFS = "connect_cache";
    private static final String LEGACY_LAST = "last_server";
    private static final String LEGACY_ORDER = "order";

    private ConnectCache() { }

    private static SharedPreferences p(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Transports are checked in the order Wi-Fi, cellular, Ethernet, so a network reporting both
     * Wi-Fi and cellular yields "wifi". A missing service, no active network, any other transport,
     * or an exception all yield "other".
     */
    static String networkKey(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            }
        } catch (Exception ignored) { }
        return "other";
    }
    /**
     * For example, on Wi-Fi this gives "last_server_wifi", and orderKey gives "order_wifi".
     */
    private static String lastKey(Context c) { return LEGACY_LAST + "_" + networkKey(c); }
    private static String orderKey(Context c) { return LEGACY_ORDER + "_" + networkKey(c); }

    /** Запомнить рабочий узел только для текущего типа сети. */
    static void rememberServer(Context c, String name) {
        // A null or empty name returns early, so the stored entry for this network is kept.
        if (name == null || name.isEmpty()) return;
        p(c).edit()
                .putString(lastKey(c), name)
                .putLong(LEGACY_LAST + "_at_" + networkKey(c), System.currentTimeMillis())
                .apply();
    }
    /** Последний рабочий узел текущей сети. */
    static String lastServer(Context c) {
        SharedPreferences prefs = p(c);
        String v = prefs.getString(lastKey(c), null);
        if (v != null) return v;
        // The legacy value is used only when the current network has no entry; it is then moved
        // into this network's slot and deleted, so whichever network reads it first inherits it.
        String legacy = prefs.getString(LEGACY_LAST, null);
        if (legacy != null) {
            // Переносим старое значение под ключ текущей сети.
            prefs.edit().putString(lastKey(c), legacy).remove(LEGACY_LAST).apply();
            return legacy;
        }
        return null;
    }

    /**
     * Only names are stored, as a JSON array in list order; an empty list stores "[]".
     */
    static void rememberOrder(Context c, List<Server> servers) {
        JSONArray a = new JSONArray();
        for (Server s : servers) a.put(s.name);
        p(c).edit().putString(orderKey(c), a.toString()).apply();
    }
    /** Упорядоченные имена с текущего сетевого профиля. */
    private static List<String> order(Context c) {
        SharedPreferences prefs = p(c);
        String raw = prefs.getString(orderKey(c), null);
        if (raw == null) {
            raw = prefs.getString(LEGACY_ORDER, null);
            // Same one-time migration as lastServer: the old order is moved to the current network
            // and removed.
            if (raw != null) prefs.edit().putString(orderKey(c), raw).remove(LEGACY_ORDER).apply();
        }
        if (raw == null) raw = "[]";
        List<String> out = new ArrayList<>();
        // If the text cannot be parsed, the exception is swallowed and an empty order is returned.
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Порядок подключения: последний рабочий узел этой сети →
     * сохранённый порядок для этой сети → остальные.
     */
    static List<Server> prioritize(Context c, List<Server> servers) {
        // Servers are keyed by name, so if two servers share a name only the later one is kept, at
        // the first one's position.
        LinkedHashMap<String, Server> pool = new LinkedHashMap<>();
        for (Server s : servers) pool.put(s.name, s);
        List<Server> out = new ArrayList<>();
        String last = lastServer(c);
        // Each removal takes the server out of the pool, so a name that is both last and in the
        // order, or repeated, is added once; names no longer offered are skipped. For example,
        // with A,B,C,D, last C and order [B,X,A], the result is C,B,A,D.
        if (last != null) { Server s = pool.remove(last); if (s != null) out.add(s); }
        for (String n : order(c)) { Server s = pool.remove(n); if (s != null) out.add(s); }
        out.addAll(pool.values());
        return out;
    }

    /** Параллельный TCP-пинг: самые быстрые первыми. */
    static List<Server> tcpRank(List<Server> servers) {
        try {
            // Each server is pinged with tcpPing using 1200 as its timeout argument; the two
            // trailing values go to rankByDelay unchanged.
            List<Server> ranked = XrayConfig.rankByDelay(servers,
                    s -> XrayConfig.tcpPing(s.host(), s.port(), 1200), 300L, 2000L);
            // A null ranking becomes an empty list, so callers never receive null.
            return ranked != null ? ranked : new ArrayList<>();
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up can still see the interruption;
            // an empty list is returned.
            Thread.currentThread().interrupt();
            return new ArrayList<>();
        }
    }

    /** Сброс кэша. */
    static void clear(Context c) { p(c).edit().clear().apply(); }
}
