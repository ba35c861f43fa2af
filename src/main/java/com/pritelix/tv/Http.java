/*
 * Sends JSON POSTs and GETs to the site over HttpURLConnection, attaching the session cookie held
 * by CookieManager. post() and get() build the full URL and call send(). send() rebases the URL
 * through Mirrors and moves on to the next mirror when a transport failure occurs. sendOnce()
 * makes a single request and returns the status, body and Set-Cookie values as a Reply.
 */
package com.pritelix.tv;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

// HTTP helpers for talking to the service site over a raw URLConnection.
final class Http {

    private Http() {}

    // Session cookie as held by CookieManager, read where Login stores it (may be null).
    static String sessionCookie() {
        return CookieManager.getInstance().getCookie("https://control.example");
    }

    // Raw HTTP result: status, body, and any Set-Cookie values the server sent.
    static final class Reply {
        final int code;
        final String text;
        final List<String> cookies; // may be null

        Reply(int code, String text, List<String> cookies) {
            this.code = code;
            this.text = text;
            this.cookies = cookies;
        }
    }

    // JSON POST to the site with the session cookie; an unparsable body yields {"error":"http_<code>"}.
    static JSONObject post(String path, JSONObject body, int readTimeoutMs) throws Exception {
        // The status isn't checked here, so a JSON error body sent with a 4xx or 5xx is returned
        // as parsed.
        Reply r = send("https://service.example" + path, body.toString(), readTimeoutMs, sessionCookie(), null);
        try {
            return new JSONObject(r.text);
        } catch (Exception parse) {
            return new JSONObject().put("error", "http_" + r.code);
        }
    }

    // GET a site path with the session cookie attached. Returns the body, throwing on
    // a non-200 status so callers can distinguish success from error.
    static String get(String path, int readTimeoutMs) throws Exception {
        Reply r = send("https://service.example" + path, null, readTimeoutMs, sessionCookie(), null);
        // Any status other than exactly 200, even another 2xx, throws.
        if (r.code != 200) throw new IOException("HTTP " + r.code);
        return r.text;
    }

    // Sends the request through the current mirror, setting the client identity headers,
    // an optional cookie / X-HWID and an optional JSON body. On an I/O failure it moves
    // on to the next distinct mirror until none is left, then rethrows.
    static Reply send(String pathUrl, String jsonBody, int readTimeoutMs,
                      String cookie, String xHwid) throws IOException {
        String attempt = Mirrors.rebase(pathUrl);
        while (true) {
            try {
                return sendOnce(attempt, jsonBody, readTimeoutMs, cookie, xHwid);
            } catch (IOException e) {
                // HTTP error statuses come back as a Reply, so only transport failures get here.
                String next = Mirrors.retryUrl(attempt, pathUrl);
                // The loop stops when Mirrors offers no URL or repeats the current one, so the
                // same mirror isn't retried forever.
                if (next == null || next.equals(attempt)) throw e;
                attempt = next;
            }
        }
    }

    // One transport attempt against an exact (already rebased) URL.
    private static Reply sendOnce(String attempt, String jsonBody, int readTimeoutMs,
                                  String cookie, String xHwid) throws IOException {
        URL url = new URL(attempt);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 10 s; only the read timeout comes from the caller.
        con.setConnectTimeout(10_000);
        con.setReadTimeout(readTimeoutMs);
        con.setRequestProperty("User-Agent", "ECLIPSE-Android/1.0.45-tv");
        con.setRequestProperty("X-Eclipse-App", "1");
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        if (xHwid != null) con.setRequestProperty("X-HWID", xHwid);
        // A body switches the request to POST; without one the connection's default GET is used.
        if (jsonBody != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = con.getOutputStream()) {
                os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = con.getResponseCode();
        // For 400 and above the body comes from the error stream, so the text is returned rather
        // than thrown; a null error stream yields an empty body.
        InputStream is = (code >= 400) ? con.getErrorStream() : con.getInputStream();
        String text = is != null ? readAll(is) : "";
        // This is null when the response has no Set-Cookie header.
        List<String> cookies = con.getHeaderFields().get("Set-Cookie");
        return new Reply(code, text, cookies);
    }

    // Reads a stream to a UTF-8 string and closes it.
    static String readAll(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = s.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        }
    }
}
