/*
 * Builds a multi-line text report from device build data, the active network, and the static state
 * fields of EclipseVpnService. The last error is passed through sanitizeError first. Small helpers
 * turn the raw status, transport and byte counts into short labels. formatBytes is also used by
 * the widget for traffic totals.
 */
package com.pritelix.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.Locale;

/** Диагностический отчёт приложения. */
final class Diagnostics {
    private Diagnostics() { }

    static String report(Context c) {
        StringBuilder b = new StringBuilder();
        b.append("Диагностика ECLIPSE\n");
        b.append("Версия приложения: 1.0.45-tv (46)\n");
        b.append("Android: ").append(Build.VERSION.RELEASE)
                .append(", API ").append(Build.VERSION.SDK_INT).append('\n');
        b.append("Устройство: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');
        b.append("Сеть: ").append(network(c)).append('\n');
        b.append("VPN: ").append(status(EclipseVpnService.status)).append('\n');
        b.append("Сервер: ").append(MainActivity.prettyServer(EclipseVpnService.serverName)).append('\n');
        b.append("Маршрутизация: ").append(Routing.current(c).title).append('\n');
        // Ping and traffic lines are added only while CONNECTED; in other states the report shows
        // just the status.
        if (EclipseVpnService.status == EclipseVpnService.Status.CONNECTED) {
            b.append("Ping: ").append(EclipseVpnService.pingMs).append(" мс\n");
            b.append("Трафик за сессию: ↓ ").append(formatBytes(EclipseVpnService.downTotal))
                    .append(", ↑ ").append(formatBytes(EclipseVpnService.upTotal)).append('\n');
        }
        b.append("Последняя ошибка: ")
                .append(sanitizeError(EclipseVpnService.lastError));
        return b.toString();
    }

    /**
     * Any state not matched here, including BLOCKED, is reported as "отключён".
     */
    private static String status(EclipseVpnService.Status s) {
        if (s == EclipseVpnService.Status.CONNECTED) return "подключён";
        if (s == EclipseVpnService.Status.CONNECTING) return "подключается";
        if (s == EclipseVpnService.Status.FAILED) return "ошибка подключения";
        return "отключён";
    }

    private static String network(Context c) {
        // Unlike ConnectCache.networkKey, this has no exception handling and also recognises a VPN
        // transport; Wi-Fi still wins when several transports are present.
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        if (caps == null) return "нет подключения";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "мобильная";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "VPN";
        return "другая";
    }

    /** Скрывает ссылки, адреса, хосты, идентификаторы и длинные токены в тексте ошибки. */
    static String sanitizeError(String raw) {
        // Whitespace runs collapse to single spaces first, so the patterns below work on one line
        // of text. The order of the replacements matters: links go first, so a URL becomes one
        // marker rather than a host marker with leftovers.
        if (raw == null || raw.trim().isEmpty()) return "нет";
        String s = raw.trim().replaceAll("\\s+", " ");
        s = s.replaceAll("(?i)https?://\\S+", "[ссылка скрыта]");
        // UUIDs are masked before the long-token rule, which would otherwise also match them,
        // because hyphens are in its character class.
        s = s.replaceAll("(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b",
                "[идентификатор скрыт]");
        // IPv4 with an optional port; the lookbehind stops a match from starting after a digit or
        // dot, so it begins at the first octet.
        s = s.replaceAll("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?",
                "[адрес скрыт]");
        // IPv6-like text: at least two hex groups followed by colons, where groups may be empty,
        // so "fe80::1" is matched.
        s = s.replaceAll("(?i)\\b(?:[0-9a-f]{0,4}:){2,}[0-9a-f:.]+",
                "[адрес скрыт]");
        // Dotted names with an optional port, e.g. "api.example.com:443" becomes "[хост скрыт]";
        // numeric IPs were already replaced above.
        s = s.replaceAll("(?i)\\b[a-z0-9-]+(?:\\.[a-z0-9-]+)+(?::\\d+)?\\b",
                "[хост скрыт]");
        // Any run of 24 or more base64- or URL-safe characters is treated as a secret-like token.
        s = s.replaceAll("\\b[A-Za-z0-9+/_=-]{24,}\\b", "[данные скрыты]");
        // Truncation happens after masking, so the markers count toward the 300-character limit.
        if (s.length() > 300) s = s.substring(0, 300) + "…";
        return s;
    }

    /**
     * Uses decimal units (1000-based) and Locale.US, so the separator is a dot. For example,
     * 1_234_567 gives "1.2 МБ" and 999 gives "999 Б"; negative input falls through and is clamped
     * to "0 Б".
     */
    static String formatBytes(long bytes) {
        if (bytes >= 1_000_000_000L) return String.format(Locale.US, "%.2f ГБ", bytes / 1e9);
        if (bytes >= 1_000_000L) return String.format(Locale.US, "%.1f МБ", bytes / 1e6);
        if (bytes >= 1_000L) return String.format(Locale.US, "%.0f КБ", bytes / 1e3);
        return Math.max(0L, bytes) + " Б";
    }
}
