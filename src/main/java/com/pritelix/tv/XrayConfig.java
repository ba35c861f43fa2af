/*
 * Turns subscription text into Server objects, measures how fast nodes answer, and builds a
 * complete Xray core config for one chosen node. parseSubscription splits the body into links and
 * hands each one to parseLink, or to vmess for vmess links. Both put the link's query parameters
 * into a map that stream() turns into streamSettings, and server() wraps the result in an outbound
 * tagged "proxy". rankByDelay probes many servers at once with a caller-supplied probe such as
 * tcpPing. config() later puts a chosen Server's outbound first, next to "direct" and "block", and
 * adds routing rules that point at those three tags.
 */
package com.pritelix.tv;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ссылки подписки → outbound'ы Xray, пинг узлов и конфиг ядра для одного узла. */
final class XrayConfig {
    private XrayConfig() { }

    /** Один узел подписки: имя из #фрагмента и готовый outbound с тегом "proxy". */
    static final class Server {
        final String name;
        final JSONObject outbound;
        /**
         * Kept apart from the outbound JSON so that pings and labels need not read them back out
         * of it.
         */
        private final String host;
        private final int port;

        Server(String name, String host, int port, JSONObject outbound) {
            this.name = name; this.host = host; this.port = port; this.outbound = outbound;
        }

        String host() { return host; }
        int port() { return port; }

        /** "VLESS · WS · TLS": протокол, затем транспорт и защита; tcp и none не пишем. */
        String protocolLabel() {
            String p = outbound.optString("protocol");
            StringBuilder b = new StringBuilder(p.equals("hysteria") ? "HYSTERIA2" : p.toUpperCase(Locale.ROOT));
            // Example: a trojan outbound with network "tcp" and security "tls" gives "TROJAN ·
            // TLS". A hysteria2 outbound has network "hysteria", which equals p and is skipped, so
            // it gives "HYSTERIA2 · TLS".
            JSONObject st = outbound.optJSONObject("streamSettings");
            // The hysteria transport repeats the protocol name, so it is left out too.
            if (st != null) for (String part : new String[]{st.optString("network"), st.optString("security")})
                if (!part.isEmpty() && !part.equals("tcp") && !part.equals("none") && !part.equals(p))
                    b.append(" · ").append(part.toUpperCase(Locale.ROOT));
            return b.toString();
        }
    }

    /** Тело подписки (ссылки по строке, открыто или в base64) → узлы; нечитаемые строки пропускаются. */
    static List<Server> parseSubscription(String text) {
        List<Server> out = new ArrayList<>();
        // A null or blank body yields an empty list, not an error.
        if (text == null || text.trim().isEmpty()) return out;
        String body = text.trim();
        // ':' is not a base64 character, so a body without "://" can only be base64.
        if (!body.contains("://")) body = base64(body);
        // base64() returns null when the body does not decode, so nothing is parsed.
        if (body == null) return out;
        for (String line : body.split("\\R")) {
            // Any exception from one line drops only that line. Examples are a port that is not a
            // number, a host part with no ':' or ss credentials that do not decode.
            try {
                Server s = parseLink(line.trim());
                if (s != null) out.add(s);
            } catch (Exception ignored) { }
        }
        return out;
    }

    private static Server parseLink(String link) throws JSONException {
        int sep = link.indexOf("://");
        // sep == 0 means an empty scheme, and -1 means no "://" at all; both lines are skipped.
        if (sep <= 0) return null;
        String scheme = link.substring(0, sep).toLowerCase(Locale.ROOT);
        String rest = link.substring(sep + 3);
        if (scheme.equals("vmess")) return vmess(rest);
        // Общий вид: user@host:port/?query#name
        String name = "";
        int i = rest.indexOf('#');
        // The name is everything after the first '#', percent-decoded.
        if (i >= 0) { name = decode(rest.substring(i + 1)); rest = rest.substring(0, i); }
        Map<String, String> q = new HashMap<>();
        i = rest.indexOf('?');
        if (i >= 0) {
            for (String kv : rest.substring(i + 1).split("&")) {
                int eq = kv.indexOf('=');
                // Only values are decoded. A pair with no '=' or an empty key is dropped, and a
                // repeated key keeps its last value.
                if (eq > 0) q.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
            }
            rest = rest.substring(0, i);
        }
        // Strips the slash in the "host:port/?query" form, so it does not end up in the port.
        if (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        // The last '@' separates credentials from host, so a password may itself contain '@'.
        int at = rest.lastIndexOf('@');
        String user = at < 0 ? "" : rest.substring(0, at);
        if (scheme.equals("ss") && at < 0) {
            // Old form: the whole "method:password@host:port" is base64.
            rest = base64(rest);
            at = rest.lastIndexOf('@');
            user = rest.substring(0, at);
        } else if (scheme.equals("ss") && !decode(user).contains(":")) {
            // In this form the "method:password" pair is base64 and carries no ':' of its own.
            user = base64(user);
        } else {
            user = decode(user);
        }
        String hostPort = rest.substring(at + 1);
        // The last ':' splits off the port, so "[::1]:443" gives host "[::1]", then "::1" once the
        // brackets are removed, and port 443. With no ':' at all, substring throws.
        int colon = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
        int port = Integer.parseInt(hostPort.substring(colon + 1));
        // An empty user also rejects the line. This covers vless, trojan and hysteria2 links that
        // have no credentials.
        if (host.isEmpty() || port <= 0 || port > 65535 || user.isEmpty()) return null;

        JSONObject settings = new JSONObject();
        String protocol;
        switch (scheme) {
            case "vless":
                protocol = "vless";
                // "encryption" defaults to "none" when the link does not give it.
                JSONObject u = new JSONObject().put("id", user)
                        .put("encryption", q.getOrDefault("encryption", "none"));
                if (q.containsKey("flow")) u.put("flow", q.get("flow"));
                settings.put("vnext", new JSONArray().put(node(host, port).put("users", new JSONArray().put(u))));
                break;
            case "trojan":
                protocol = "trojan";
                // A trojan link without security means TLS.
                q.putIfAbsent("security", "tls");
                settings.put("servers", new JSONArray().put(node(host, port).put("password", user)));
                break;
            case "ss":
                protocol = "shadowsocks";
                // Only the first ':' splits method from password, so the password may contain ':'.
                int c = user.indexOf(':');
                settings.put("servers", new JSONArray().put(node(host, port)
                        .put("method", user.substring(0, c)).put("password", user.substring(c + 1))));
                break;
            case "hysteria2": case "hy2":
                protocol = "hysteria";
                settings.put("version", 2).put("address", host).put("port", port);
                // Forcing the type makes stream() set network "hysteria" whatever the link said,
                // which protocolLabel then leaves out.
                q.put("type", "hysteria");
                q.put("security", "tls");  // hysteria2 всегда поверх TLS (QUIC)
                q.putIfAbsent("alpn", "h3");
                break;
            // Unknown schemes give null, which parseSubscription skips.
            default:
                return null;
        }
        JSONObject stream = stream(q);
        if (protocol.equals("hysteria"))
            stream.put("hysteriaSettings", new JSONObject().put("version", 2).put("auth", user));
        return server(name, host, port, protocol, settings, stream);
    }

    /** vmess://base64(JSON): поля переводятся в запрос вида vless-ссылки. */
    private static Server vmess(String rest) throws JSONException {
        // getString throws when "add" or "id" is missing, so such a line is dropped.
        JSONObject j = new JSONObject(base64(rest.trim()));
        String host = j.getString("add");
        // The port may be a JSON number or a string, e.g. 443 or " 443 ", and toString().trim()
        // handles both.
        int port = Integer.parseInt(j.get("port").toString().trim());
        String id = j.getString("id");
        if (host.isEmpty() || id.isEmpty()) return null;
        Map<String, String> q = new HashMap<>();
        String net = j.optString("net", "tcp");
        // A present but empty "net" still means tcp.
        q.put("type", net.isEmpty() ? "tcp" : net);
        q.put("security", j.optString("tls").equals("tls") ? "tls" : "none");
        for (String k : new String[]{"sni", "host", "path", "alpn", "fp"})
            if (!j.optString(k).isEmpty()) q.put(k, j.optString(k));
        // In vmess JSON a gRPC service name travels in "path".
        if (net.equals("grpc")) q.put("serviceName", j.optString("path"));
        JSONObject user = new JSONObject().put("id", id).put("alterId", j.optInt("aid", 0))
                .put("security", j.optString("scy").isEmpty() ? "auto" : j.optString("scy"));
        JSONObject settings = new JSONObject().put("vnext",
                new JSONArray().put(node(host, port).put("users", new JSONArray().put(user))));
        return server(j.optString("ps"), host, port, "vmess", settings, stream(q));
    }

    private static JSONObject node(String host, int port) throws JSONException {
        return new JSONObject().put("address", host).put("port", port);
    }

    private static Server server(String name, String host, int port, String protocol, JSONObject settings,
            JSONObject stream) throws JSONException {
        JSONObject outbound = new JSONObject().put("tag", "proxy").put("protocol", protocol)
                .put("settings", settings).put("streamSettings", stream);
        // A link without a name is shown as "host:port", e.g. "example.org:443". The tag "proxy"
        // is what the "Proxy" routing rules and protocolLabel's callers refer to.
        return new Server(name.isEmpty() ? host + ":" + port : name, host, port, outbound);
    }

    /** streamSettings из параметров ссылки (type, security, sni, fp, pbk, sid, path, host…). */
    private static JSONObject stream(Map<String, String> q) throws JSONException {
        String net = q.getOrDefault("type", "").toLowerCase(Locale.ROOT);
        if (net.isEmpty()) net = "tcp";
        String security = q.getOrDefault("security", "none").toLowerCase(Locale.ROOT);
        if (security.isEmpty()) security = "none";
        JSONObject st = new JSONObject().put("network", net).put("security", security);
        // The TLS server name comes from "sni", else "peer", else "host". A link with only
        // host=cdn.example gets serverName "cdn.example".
        String sni = q.getOrDefault("sni", q.getOrDefault("peer", q.getOrDefault("host", "")));
        if (security.equals("tls")) {
            JSONObject tls = new JSONObject();
            if (!sni.isEmpty()) tls.put("serverName", sni);
            if (q.containsKey("fp")) tls.put("fingerprint", q.get("fp"));
            // "h2,http/1.1" becomes ["h2","http/1.1"].
            if (q.containsKey("alpn")) tls.put("alpn", new JSONArray(q.get("alpn").split(",")));
            // Only the exact value "1" turns certificate checks off; "true" does not.
            if ("1".equals(q.get("allowInsecure")) || "1".equals(q.get("insecure"))) tls.put("allowInsecure", true);
            st.put("tlsSettings", tls);
        } else if (security.equals("reality")) {
            // Reality always gets all five fields, with fingerprint "chrome" and empty strings as
            // defaults.
            st.put("realitySettings", new JSONObject().put("serverName", sni)
                    .put("fingerprint", q.getOrDefault("fp", "chrome")).put("publicKey", q.getOrDefault("pbk", ""))
                    .put("shortId", q.getOrDefault("sid", "")).put("spiderX", q.getOrDefault("spx", "")));
        }
        if (net.equals("grpc")) {
            st.put("grpcSettings", new JSONObject().put("serviceName", q.getOrDefault("serviceName", ""))
                    .put("multiMode", "multi".equals(q.get("mode"))));
        } else if (net.equals("ws") || net.equals("httpupgrade") || net.equals("xhttp")) {
            // The settings key is built from the network name, e.g. "wsSettings" or
            // "xhttpSettings". tcp and hysteria get no extra block.
            st.put(net + "Settings", new JSONObject().put("path", q.getOrDefault("path", "/"))
                    .put("host", q.getOrDefault("host", "")));
        }
        return st;
    }

    /** Percent-decoding that keeps '+' as is; a broken escape leaves the text undecoded. */
    private static String decode(String s) {
        // Without the swap, URLDecoder would turn '+' into a space. "a+b%20c" decodes to "a+b c".
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); }
        catch (Exception e) { return s; }
    }

    /** base64 обычный или URL-safe, с паддингом или без, с переносами строк; null, если не читается. */
    private static String base64(String s) {
        return SubscriptionShare.decodeBase64(s.replaceAll("\\s+", ""));
    }

    /** Время TCP-соединения в мс; -1 при ошибке или таймауте. */
    static long tcpPing(String host, int port, int timeoutMs) {
        // The measured time also covers resolving the host name, because InetSocketAddress
        // resolves it when created. A name that does not resolve makes connect throw, which gives
        // -1.
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return (System.nanoTime() - start) / 1_000_000;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Пингует все узлы разом и возвращает ответившие, быстрые первыми. Ждёт не дольше maxMs всего
     * и не дольше graceMs после первого ответа; опоздавшие потоки не дожидаются.
     */
    static List<Server> rankByDelay(List<Server> servers, ToLongFunction<Server> probe, long graceMs, long maxMs)
            throws InterruptedException {
        int n = servers.size();
        // One slot per server, indexed like the input; -1 means no answer yet or a failed probe.
        long[] delay = new long[n];
        Arrays.fill(delay, -1);
        // One-element arrays let the probe threads update these counters; every read and write
        // happens under lock.
        int[] done = {0};
        long[] firstAt = {0};
        Object lock = new Object();
        for (int i = 0; i < n; i++) {
            final int k = i;
            Thread t = new Thread(() -> {
                long d;
                try { d = probe.applyAsLong(servers.get(k)); } catch (Exception e) { d = -1; }
                synchronized (lock) {
                    // Any negative probe result is stored as -1, so the filter below only has to
                    // test for >= 0.
                    delay[k] = d < 0 ? -1 : d;
                    // Only a successful probe starts the grace period.
                    if (d >= 0 && firstAt[0] == 0) firstAt[0] = System.currentTimeMillis();
                    done[0]++;
                    lock.notifyAll();
                }
            }, "tcp-ping");
            // Daemon threads, so probes still running after the return do not hold the process
            // open.
            t.setDaemon(true);
            t.start();
        }
        List<Integer> answered = new ArrayList<>();
        long deadline = System.currentTimeMillis() + maxMs;
        synchronized (lock) {
            while (done[0] < n) {
                // Example: with maxMs 3000, graceMs 500 and a first answer 200 ms in, the wait
                // ends at 700 ms unless every probe finishes sooner. With no answer it runs to the
                // deadline. The loop recomputes the limit after each wakeup.
                long until = firstAt[0] == 0 ? deadline : Math.min(deadline, firstAt[0] + graceMs);
                long wait = until - System.currentTimeMillis();
                if (wait <= 0) break;
                lock.wait(wait);
            }
            // Read under the lock, so a probe that finishes after this point no longer changes the
            // result. An empty server list skips the wait and returns an empty list.
            for (int i = 0; i < n; i++) if (delay[i] >= 0) answered.add(i);
        }
        // List.sort is stable, so equal delays keep the incoming order.
        answered.sort((a, b) -> Long.compare(delay[a], delay[b]));
        List<Server> out = new ArrayList<>();
        for (int i : answered) out.add(servers.get(i));
        return out;
    }

    /**
     * Конфиг ядра для одного узла: socks-вход, outbound'ы proxy/direct/block, DNS с hosts
     * блокировки рекламы и правила профиля маршрутизации (null — без правил).
     */
    static JSONObject config(Server server, JSONObject routing) {
        try {
            // Sniffing gives the router the domain of each connection, so domain rules can match.
            JSONObject inbound = new JSONObject().put("tag", "socks").put("protocol", "socks")
                    .put("listen", "127.0.0.1").put("port", 38080)  // PublicIp читает через этот порт
                    .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
                    .put("sniffing", new JSONObject().put("enabled", true)
                            .put("destOverride", new JSONArray().put("http").put("tls").put("quic")));
            // Xray sends traffic that matches no rule through the first outbound, so unmatched
            // traffic goes through the proxy.
            JSONArray outbounds = new JSONArray().put(server.outbound)
                    .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                    .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));
            JSONObject dns = new JSONObject().put("servers", new JSONArray().put("1.1.1.1").put("8.8.8.8"));
            AdBlock.apply(dns);
            JSONArray rules = new JSONArray();
            if (routing != null) {
                // Xray applies the first rule that matches, so Block rules beat Direct and Proxy
                // rules for the same site. Within each group the domain rule comes before the IP
                // rule. Keys read are e.g. "BlockSites" and "BlockIp".
                for (String[] r : new String[][]{{"Block", "block"}, {"Direct", "direct"}, {"Proxy", "proxy"}}) {
                    rule(rules, routing.optJSONArray(r[0] + "Sites"), "domain", r[1]);
                    rule(rules, routing.optJSONArray(r[0] + "Ip"), "ip", r[1]);
                }
            }
            // IPIfNonMatch resolves a domain that no domain rule matched, so geoip rules still apply.
            JSONObject route = new JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules);
            return new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
                    .put("inbounds", new JSONArray().put(inbound)).put("outbounds", outbounds)
                    .put("dns", dns).put("routing", route);
        } catch (JSONException e) {
            // put() fails only on a null key or a NaN number, which this code never passes.
            throw new IllegalStateException(e);
        }
    }

    private static void rule(JSONArray rules, JSONArray list, String key, String tag) throws JSONException {
        // A missing or empty list adds no rule, so a null routing profile leaves only the default
        // proxy path.
        if (list == null || list.length() == 0) return;
        rules.put(new JSONObject().put("type", "field").put(key, list).put("outboundTag", tag));
    }
}
