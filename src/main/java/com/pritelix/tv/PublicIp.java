/*
 * Gets the public IP address reported by a plain-text trace endpoint, with the request routed
 * through a SOCKS proxy on the loopback interface. read performs the request, readLimited caps the
 * body, fromTrace finds the "ip=" line and valid accepts a dotted IPv4 address or an IPv6-like
 * string. read throws on network errors, on a non-200 status and on a missing or invalid address.
 */
package com.pritelix.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class PublicIp {
    private static final String ENDPOINT = "https://cp.cloudflare.com/cdn-cgi/trace";
    private static final String HOST = "cp.cloudflare.com";

    private PublicIp() {
    }

    static String read() throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 38080));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection(proxy);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", "ECLIPSE-Android/1.0.45-tv");
            int status = connection.getResponseCode();
            if (status != 200) throw new Exception("HTTP " + status);
            // At most 2048 bytes of the body are read, which is enough for the short trace text.
            String ip = fromTrace(readLimited(connection.getInputStream(), 2048));
            if (ip == null) throw new Exception("Unexpected IP response");
            return ip;
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (connection != null) connection.disconnect();
        }
    }

    private static String readLimited(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Each read asks for no more than the remaining allowance; after 1920 bytes, it asks for
        // min(256, 128) = 128. The loop ends at the cap or at end of stream, and zero-byte reads
        // just loop again.
        while (output.size() < maxBytes) {
            int read = input.read(buffer, 0, Math.min(buffer.length, maxBytes - output.size()));
            if (read < 0) break;
            if (read > 0) output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    static String fromTrace(String body) {
        if (body == null) return null;
        // "\R" matches any line break, including "\r\n". The first "ip=" line decides the result,
        // so if it fails validation the method returns null even when later lines exist.
        for (String line : body.split("\\R")) {
            if (!line.startsWith("ip=")) continue;
            String ip = line.substring(3).trim();
            return valid(ip) ? ip : null;
        }
        return null;
    }

    static boolean valid(String ip) {
        // Empty strings, strings over 64 characters and strings with surrounding whitespace are
        // rejected.
        if (ip == null || ip.isEmpty() || ip.length() > 64 || !ip.equals(ip.trim())) return false;
        if (ip.matches("[0-9.]+")) {
            // The −1 limit keeps trailing empty parts, so "1.2.3." splits into four parts with an
            // empty last one and is rejected.
            String[] parts = ip.split("\\.", -1);
            if (parts.length != 4) return false;
            for (String part : parts) {
                if (part.isEmpty() || part.length() > 3) return false;
                try {
                    // Each part has one to three digits and must be 0..255, so "256" fails while
                    // "010" passes.
                    int value = Integer.parseInt(part);
                    if (value < 0 || value > 255) return false;
                } catch (NumberFormatException error) {
                    return false;
                }
            }
            return true;
        }
        // Any other string only needs a colon and nothing but hex digits, colons and dots; groups
        // are not checked, so "::" passes.
        return ip.contains(":") && ip.matches("[0-9A-Fa-f:.]+");
    }
}
