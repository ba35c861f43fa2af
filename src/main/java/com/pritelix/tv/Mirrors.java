package com.pritelix.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Where the control plane is: the primary host first, then mirrors from a
 * published list. Once rotated, the base stays on the chosen mirror.
 */
final class Mirrors {

    static final String LIST_PRIMARY =
            "https://raw.githubusercontent.com/example-owner/example-routing/main/domains/list.json";
    /** Second source for the same list, on a different network. */
    static final String LIST_CDN =
            "https://cdn.jsdelivr.net/gh/example-owner/example-routing@main/domains/list.json";

    /**
     * Only retryUrl (and the test hooks) change this. It moves forward through the candidates and
     * never returns to the primary.
     */
    private static String base = "https://control.example";
    private static List<String> mirrors;

    /** Cap on the number of entries taken from a list. */
    private static final int MAX_MIRRORS = 8;

    private Mirrors() {
    }

    static synchronized String base() {
        return base;
    }

    /** Move a primary-host URL onto the current base; other URLs are
     * returned unchanged. */
    static synchronized String rebase(String url) {
        if (url == null
                || !url.startsWith("https://control.example")
                || base.equals("https://control.example")) {
            return url;
        }
        return base + url.substring("https://control.example".length());
    }

    /** After a request on the current base failed, advance the base to the
     * next candidate and return the primary-host URL rebased onto it. Null
     * when the URLs don't match or no candidate is left. */
    static synchronized String retryUrl(String failed, String current) {
        // failed must be on the current base. A late failure from an earlier base returns null
        // instead of advancing the base a second time.
        if (failed == null || current == null || !failed.startsWith(base)
                || !current.startsWith("https://control.example")) {
            return null;
        }
        // The list is fetched once. A null result (both sources failed) is fetched again on the
        // next call, but an empty parsed list is kept.
        if (mirrors == null) mirrors = fetchList();
        List<String> candidates = candidates();
        int at = candidates.indexOf(base);
        // If the base is not a candidate or is the last one, this returns null and the base stays
        // where it is.
        if (at < 0 || at + 1 >= candidates.size()) return null;
        base = candidates.get(at + 1);
        // For example, with base set to a mirror M, the primary-host URL for /api/x becomes M +
        // "/api/x".
        return base + current.substring("https://control.example".length());
    }

    /** Every host worth trying, primary first. */
    private static List<String> candidates() {
        List<String> out = new ArrayList<>();
        out.add("https://control.example");
        if (mirrors != null) out.addAll(mirrors);
        return out;
    }

    /** GitHub raw first, jsDelivr second; null if neither answers. */
    private static List<String> fetchList() {
        for (String source : new String[] {LIST_PRIMARY, LIST_CDN}) {
            try {
                HttpURLConnection conn =
                        (HttpURLConnection) new URL(source).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // Any status other than 200 moves on to the next source.
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        // Reading stops when read() returns -1 at end of stream.
                        for (int read; (read = in.read(buf)) > 0;) {
                            data.write(buf, 0, read);
                        }
                        return parseList(data.toString("UTF-8"));
                    }
                }
            } catch (IOException ignore) {
                // Try the next known location.
            }
        }
        return null;
    }

    /** Parse a published inventory: https URLs only, trailing slash removed,
     * primary excluded, capped, deduplicated. Visible for tests. */
    static List<String> parseList(String json) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            // The cap counts accepted entries, not raw array items.
            for (int i = 0; i < arr.length() && out.size() < MAX_MIRRORS; i++) {
                String url = arr.optString(i, "").trim();
                while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
                if (!url.startsWith("https://")) continue;
                if (url.equals("https://control.example") || out.contains(url)) continue;
                out.add(url);
            }
        } catch (Exception ignore) {
            // Garbage list → mirrors stay primary-only.
        }
        return out;
    }

    static synchronized void resetForTest() {
        base = "https://control.example";
        mirrors = null;
    }

    static synchronized void setMirrorsForTest(List<String> list) {
        base = "https://control.example";
        mirrors = new ArrayList<>(list);
    }
}
