/*
 * Stand-in for the app's HTTPS servers, used by the tests and the start in place of the real sites:
 * control.example and its mirror, service.example, vpn-portal.example, vpn-service.example,
 * routing.example, the mirror lists on raw.githubusercontent.com and cdn.jsdelivr.net, and
 * cp.cloudflare.com. One TLS listener on 127.0.0.1:443 serves every name (stubs/server/hosts maps them
 * to loopback, stubs/server/truststore.p12 trusts its certificate) and routes by path alone. It also
 * stands in for the VPN servers: plain TCP listeners for nl.vpn.example (127.0.0.2:8443) and
 * de.vpn.example (127.0.0.3:8443); dead.vpn.example (127.0.0.4) has none. Its key, server.p12, and
 * truststore.p12 were made once with keytool (RSA, 100 years, SAN for every name), password stubpass.
 * Every reply is worked out from the request and the small state below: one account, its key,
 * sessions, sign-in codes, pairings and orders.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** The short sign-in code the stand-in knows (POST session-login {"code"}). */
    public static final String LOGIN_CODE = "424242";

    static final String EMAIL = "tv@example.com";
    static final String PHONE = "+79990001122";
    private static final String CALL_PHONE = "+78005553535";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final int KEY_ID = 7, MAX_DEVICES = 5, MAX_IMAGE = 2 * 1024 * 1024;
    private static final String SUB_URL = "https://vpn-portal.example/sub/k7-c2b7f1e04a9d";
    private static final List<String> PROVIDERS = List.of("google", "yandex");
    /** System property holding the live listeners, whichever class loader started them. */
    private static final String OWNER = "stubs.server.live";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String JSON = "application/json; charset=utf-8";

    /** Tariff of the site; group says which keys it can extend. */
    private record Tariff(int id, String group, String name, String shortName, int days, int price) {}

    private static final List<Tariff> TARIFFS = List.of(
            new Tariff(1, "premium", "Premium · 1 месяц", "1 месяц", 30, 199),
            new Tariff(2, "premium", "Premium · 3 месяца", "3 месяца", 90, 499),
            new Tariff(3, "premium", "Premium · 12 месяцев", "12 месяцев", 365, 1690),
            new Tariff(11, "family", "Семейный · 1 месяц", "Семейный", 30, 349));
    /** The key's tariff: Premium for a month. */
    private static final Tariff KEY_TARIFF = TARIFFS.get(0);

    private static Object[] live;                                          // this copy's listeners
    private static final Set<String> sessions = new HashSet<>();          // live site_session tokens
    private static final Map<String, String> emailCodes = new HashMap<>();
    private static final Map<String, String[]> calls = new HashMap<>();   // call_id -> {phone, code}
    private static final Map<String, String> oauthCodes = new HashMap<>(); // code -> PKCE challenge
    private static final Map<String, String[]> pairings = new HashMap<>(); // code -> {token, body}
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private static final List<JSONObject> devices = new ArrayList<>();
    private static String hwid;
    private static long expiresAt;
    private static double traffic;
    private static int offer, nextId;
    private static boolean primaryDown;

    static {
        reset();
    }

    private StubServer() {
    }

    /** Starts the HTTPS server and the VPN server listeners once; later calls do nothing. */
    public static synchronized void start() {
        // A second class loader (another Robolectric sandbox) takes the ports over, so the hooks
        // of the class that last called start() are the ones in effect.
        Object owner = System.getProperties().get(OWNER);
        if (live != null && owner == live) return;
        try {
            if (owner instanceof Object[] old) stop(old);
            ServerSocket https = tls().getServerSocketFactory().createServerSocket();
            live = new Object[] {listen(https, "127.0.0.1", 443, StubServer::serve),
                    listen(new ServerSocket(), "127.0.0.2", 8443, StubServer::hold),
                    listen(new ServerSocket(), "127.0.0.3", 8443, StubServer::hold)};
            System.getProperties().put(OWNER, live);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Forgets sessions, codes, pairings, orders and the HWID; account, offer and primary back to defaults. */
    public static synchronized void reset() {
        sessions.clear();
        emailCodes.clear();
        calls.clear();
        oauthCodes.clear();
        pairings.clear();
        orders.clear();
        devices.clear();
        devices.add(new JSONObject(Map.of("id", 1, "name", "Android TV")));
        devices.add(new JSONObject(Map.of("id", 2, "name", "iPhone 13")));
        hwid = null;
        keyExpiresInDays(30);
        traffic = 40;
        offer = 47;
        primaryDown = false;
    }

    /** Sets key #7 to expire this many days from now (negative: already expired). */
    public static synchronized void keyExpiresInDays(double days) {
        expiresAt = System.currentTimeMillis() + (long) (days * 86_400_000L);
    }

    /** Sets the traffic used by key #7, in percent (negative: unlimited). */
    public static synchronized void trafficPercent(double percent) {
        traffic = percent;
    }

    /** While down, requests for control.example lose their connection with no reply. */
    public static synchronized void primaryDown(boolean down) {
        primaryDown = down;
    }

    /** The X-HWID header of the last subscription download (null if it had none). */
    public static synchronized String lastHwid() {
        return hwid;
    }

    /** The code last mailed to this address by email/start (null if none is pending). */
    public static synchronized String emailCode(String email) {
        return emailCodes.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** Sets the version_code the update offer names (version_name follows it). */
    public static synchronized void offerVersion(int versionCode) {
        offer = versionCode;
    }

    /** The subscription body served on the key's sub_url: base64 of three server links. */
    public static String subscription() {
        String links = String.join("\n",
                "vless://805c8421-65e8-4129-99d3-d2f3a703fd21@nl.vpn.example:8443?type=tcp"
                        + "&security=reality&pbk=KC-DHc2-0nkf5v4b2A9jFvssvQnLXcPQ6QtQUX0qU8w"
                        + "&sid=6ba85179e30d4fc2&sni=www.microsoft.com&fp=chrome"
                        + "&flow=xtls-rprx-vision#" + fragment("Нидерланды"),
                "trojan://60964f3e795c4be6@de.vpn.example:8443?type=ws&security=tls&path=%2Fws"
                        + "&host=de.vpn.example&sni=de.vpn.example#" + fragment("Германия"),
                "vless://805c8421-65e8-4129-99d3-d2f3a703fd21@dead.vpn.example:8443?type=tcp"
                        + "&security=tls&sni=dead.vpn.example#" + fragment("Недоступный"));
        return Base64.getEncoder().encodeToString(links.getBytes(StandardCharsets.UTF_8));
    }

    // ---- Listeners ----------------------------------------------------------------------------

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    private static void stop(Object[] listeners) throws IOException {
        for (Object o : listeners) {
            if (o instanceof ServerSocket s) s.close();
        }
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Accepts on ip:port and hands each connection to its own thread. */
    private static ServerSocket listen(ServerSocket server, String ip, int port,
            java.util.function.Consumer<Socket> each) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(ip), port), 50);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> each.accept(s)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        return server;
    }

    /** A stand-in VPN server: reads and drops what the client sends until it closes or stays silent for 30 s. */
    private static void hold(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            byte[] buf = new byte[8192];
            // A real VLESS or Trojan server answers the client's TLS or Reality handshake; this
            // one only drains the bytes, so a client gets a TCP connection to nl.vpn.example or
            // de.vpn.example but no handshake ever completes.
            while (s.getInputStream().read(buf) >= 0) {
                // Nothing is answered.
            }
        } catch (IOException ignored) {
            // Closed either way.
        }
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    /** One request, as the routes see it. */
    private record Req(String path, Map<String, String> query, JSONObject body, String cookie,
                       String hwid, String remote, String userAgent) {}

    /** One reply: status, content type, bytes and extra headers. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] data;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /**
     * One HTTP/1.1 exchange a connection. Header names are written as given ("Set-Cookie"): the
     * JDK's own HTTP server would send "Set-cookie", which the JVM's client looks up by exact case.
     */
    private static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] start = line(in).split(" ");
            Map<String, String> head = new HashMap<>();
            for (String h; !(h = line(in)).isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon > 0) head.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read. A request sent with Transfer-Encoding: chunked,
            // which HTTP/1.1 servers must accept, gets an empty body here and is routed with {},
            // and its chunk data is never read.
            String text = new String(in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0"))),
                    StandardCharsets.UTF_8).trim();
            String host = head.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            Reply reply;
            synchronized (StubServer.class) {
                // Closing the connection before any reply drops it.
                if (primaryDown && host.equalsIgnoreCase("control.example")) return;
            }
            try {
                java.net.URI uri = java.net.URI.create(start[1]);
                Req req = new Req(uri.getPath(), query(uri.getRawQuery()),
                        new JSONObject(text.isEmpty() ? "{}" : text), head.get("cookie"), head.get("x-hwid"),
                        s.getInetAddress().getHostAddress(), head.get("user-agent"));
                synchronized (StubServer.class) {
                    reply = route(req, host);
                }
            } catch (org.json.JSONException e) {
                reply = text(400, JSON, "{\"error\":\"bad_json\"}");
            }
            // Each connection carries a single exchange and is then closed, as Connection: close
            // announces. HTTP/1.1 otherwise keeps a connection open for further requests, so a
            // client that reuses connections opens a new one for every request here.
            StringBuilder out = new StringBuilder("HTTP/1.1 " + reply.code + " Stub\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.data.length + "\r\nConnection: close\r\n");
            reply.headers.forEach((k, v) -> out.append(k).append(": ").append(v).append("\r\n"));
            s.getOutputStream().write(out.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(reply.data);
            s.getOutputStream().flush();
        } catch (Exception e) {
            // A broken request or connection ends the exchange.
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static Reply route(Req r, String host) throws Exception {
        String p = r.path;
        return switch (p) {
            // sign-in on control.example (and its mirror)
            case "/api/public/account/session-login" -> sessionLogin(r);
            case "/api/public/account/email/start" -> emailStart(r);
            case "/api/public/account/email/verify" -> emailVerify(r);
            case "/api/public/auth/phone/request" -> phoneRequest(r);
            case "/api/public/auth/phone/check" -> phoneCheck(r);
            case "/api/public/account/oauth-exchange" -> oauthExchange(r);
            case "/api/public/oauth/providers" ->
                    ok(new JSONObject().put("providers", new JSONArray(PROVIDERS)));
            case "/api/public/site-info" -> ok(new JSONObject().put("email_login_enabled", true));
            // account on vpn-portal.example
            case "/api/public/account/session" -> session(r);
            case "/api/public/account/logout" -> logout(r);
            case "/api/referral" -> referral(r);
            case "/api/keys" -> keys(r);
            case "/api/tariffs" -> tariffs(r);
            case "/api/public/tariffs" -> ok(new JSONObject().put("tariffs", tariffList(false))
                    .put("trial_available", false)); // the one account already has a key
            case "/api/public/account/key/devices" -> keyDevices(r);
            case "/api/devices" -> devicesCount(r);
            case "/api/public/account/key/device_disconnect" -> disconnect(r);
            // billing and support on service.example
            case "/api/pay/create" -> payCreate(r);
            case "/api/pay/check" -> payCheck(r);
            case "/api/balance/topup" -> topup(r);
            case "/api/history" -> loggedIn(r)
                    ? ok(new JSONObject().put("items", new JSONArray(orders.values()))) : unauthorized();
            case "/api/public/trial/create" -> loggedIn(r)
                    ? fail(400, "trial_not_available", "Пробный период доступен только новым аккаунтам")
                    : unauthorized();
            case "/api/ai-consult" -> consult(r);
            // TV pairing, site and update offer on vpn-service.example
            case "/api/public/tv-pair/create" -> pairCreate();
            case "/api/public/tv-pair/get" -> pairGet(r);
            case "/api/public/tv-pair/send" -> pairSend(r);
            case "/app" -> text(200, "text/html; charset=utf-8", "<!doctype html><html lang=\"ru\"><head>"
                    + "<meta charset=\"utf-8\"><title>ECLIPSE для Android TV</title></head><body>"
                    + "<h1>ECLIPSE для Android TV</h1><p><a href=\"/app/eclipse-tv.apk\">Скачать APK</a></p>"
                    + "</body></html>");
            case "/app/update.json" -> ok(new JSONObject().put("version_code", offer)
                    .put("version_name", "1.0." + (offer - 1) + "-tv")
                    .put("apk_url", "https://vpn-service.example/app/eclipse-tv.apk")
                    .put("changelog", "Стабильнее подключение и быстрее выбор сервера.\nИсправлены ошибки."));
            case "/app/eclipse-tv.apk" -> new Reply(200, "application/vnd.android.package-archive",
                    StubFiles.apk(offer));
            // routing.example
            case "/routing/profile.json" -> {
                String profile = StubFiles.profile(r.query.get("v"));
                yield profile == null ? fail(404, "not_found", "Нет такого профиля")
                        : text(200, JSON, profile);
            }
            case "/routing/geoip.dat" -> new Reply(200, "application/octet-stream", StubFiles.geoip());
            case "/routing/geosite.dat" -> new Reply(200, "application/octet-stream", StubFiles.geosite());
            // mirror lists and cp.cloudflare.com
            case "/example-owner/example-routing/main/domains/list.json",
                 "/gh/example-owner/example-routing@main/domains/list.json" ->
                    text(200, JSON, new JSONArray().put("https://control-mirror.example").toString());
            // Apart from h, ip, ts and uag, every field is a fixed value (colo AMS, loc NL,
            // TLSv1.3). Cloudflare's own trace reports the data centre, country and TLS version of
            // the actual connection, and lists further fields as well.
            case "/cdn-cgi/trace" -> text(200, "text/plain", "fl=1\nh=" + host + "\nip=" + r.remote
                    + "\nts=" + String.format(Locale.US, "%.3f", System.currentTimeMillis() / 1000.0)
                    + "\nvisit_scheme=https\nuag=" + r.userAgent
                    + "\ncolo=AMS\nloc=NL\ntls=TLSv1.3\n");
            default -> p.startsWith("/auth/") && p.endsWith("/start") ? oauthStart(r)
                    : p.startsWith("/sub/") ? sub(r)
                    : fail(404, "not_found", "Страница не найдена");
        };
    }

    private static Reply json(int code, JSONObject body) throws Exception {
        return text(code, JSON, body.toString());
    }

    private static Reply text(int code, String type, String body) {
        return new Reply(code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JSONObject body) throws Exception {
        return json(200, body);
    }

    /** A refusal with a Russian message for the user. */
    private static Reply fail(int code, String error, String message) throws Exception {
        return json(code, new JSONObject().put("ok", false).put("error", error).put("message", message));
    }

    /** A billing refusal: the error code alone, which the app turns into its own text. */
    private static Reply error(int code, String error) throws Exception {
        return json(code, new JSONObject().put("error", error));
    }

    private static Reply unauthorized() throws Exception {
        return error(401, "unauthorized");
    }

    // ---- Sign-in ------------------------------------------------------------------------------

    /** Opens a session: a new site_session cookie. */
    private static Reply signedIn() throws Exception {
        String token = token(24);
        sessions.add(token);
        return ok(new JSONObject().put("ok", true))
                .header("Set-Cookie", "site_session=" + token + "; Path=/; HttpOnly");
    }

    /** The live session token in the request's Cookie, or null. */
    private static String sessionOf(Req r) {
        if (r.cookie == null) return null;
        for (String part : r.cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("site_session=") && sessions.contains(part.substring(13))) {
                return part.substring(13);
            }
        }
        return null;
    }

    private static boolean loggedIn(Req r) {
        return sessionOf(r) != null;
    }

    private static Reply sessionLogin(Req r) throws Exception {
        if (!LOGIN_CODE.equals(r.body.optString("code").trim())) {
            return fail(400, "invalid_code", "Неверный или устаревший код. Получите новый код в боте");
        }
        return signedIn();
    }

    private static Reply emailStart(Req r) throws Exception {
        String email = r.body.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(400, "invalid_email", "Некорректный адрес почты");
        }
        if (!email.equals(EMAIL)) return fail(404, "not_found", "Аккаунт с этой почтой не найден");
        emailCodes.put(email, digits(6));
        return ok(new JSONObject().put("ok", true));
    }

    private static Reply emailVerify(Req r) throws Exception {
        String email = r.body.optString("email").trim().toLowerCase(Locale.ROOT);
        String code = emailCodes.get(email);
        if (code == null) return fail(400, "no_code", "Сначала запросите код на почту");
        if (!code.equals(r.body.optString("code").trim())) return fail(400, "invalid_code", "Код неверный");
        emailCodes.remove(email);
        return signedIn();
    }

    /** Digits of a phone number, a leading 8 read as 7. */
    private static String phoneDigits(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("8") ? "7" + d.substring(1) : d;
    }

    private static Reply phoneRequest(Req r) throws Exception {
        String phone = phoneDigits(r.body.optString("phone"));
        if (phone.length() < 10) return fail(400, "invalid_phone", "Некорректный номер телефона");
        if (!phone.equals(phoneDigits(PHONE))) {
            return fail(404, "not_found", "Аккаунт с этим номером не найден");
        }
        String id = String.valueOf(++nextId), code = digits(4);
        calls.put(id, new String[] {phone, code});
        return ok(new JSONObject().put("ok", true).put("call_id", nextId).put("call_phone", CALL_PHONE)
                .put("code", code)
                .put("message", "Позвоните на номер " + CALL_PHONE + " и введите код " + code));
    }

    private static Reply phoneCheck(Req r) throws Exception {
        String id = String.valueOf(r.body.opt("call_id"));
        String[] call = calls.get(id);
        if (call == null || !call[0].equals(phoneDigits(r.body.optString("phone")))) {
            return fail(400, "call_not_found", "Запрос не найден, запросите код заново");
        }
        if (!r.body.has("entered_code")) {
            return ok(new JSONObject().put("ok", false).put("status", "pending").put("message", "Введите код"));
        }
        if (!call[1].equals(r.body.optString("entered_code").trim())) {
            return fail(400, "invalid_code", "Неверный код");
        }
        calls.remove(id);
        return signedIn();
    }

    private static Reply oauthStart(Req r) throws Exception {
        String provider = r.path.substring("/auth/".length(), r.path.length() - "/start".length());
        if (!PROVIDERS.contains(provider)) return fail(404, "unknown_provider", "Неизвестный способ входа");
        String challenge = r.query.getOrDefault("code_challenge", "");
        if (!"app".equals(r.query.get("client")) || !challenge.matches("[A-Za-z0-9_-]{43}")) {
            return fail(400, "bad_request", "Неверный запрос входа");
        }
        String code = token(16);
        oauthCodes.put(code, challenge);
        return new Reply(302, "text/plain", new byte[0]).header("Location", "eclipsevpn://auth?code=" + code);
    }

    private static Reply oauthExchange(Req r) throws Exception {
        // A code is good for one exchange, whatever its outcome.
        String challenge = oauthCodes.remove(r.body.optString("code"));
        if (challenge == null) return fail(400, "invalid_code", "Код входа недействителен или уже использован");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(r.body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII));
        if (!challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest))) {
            return fail(400, "invalid_verifier", "Проверка входа не пройдена, начните вход заново");
        }
        return signedIn();
    }

    private static Reply logout(Req r) throws Exception {
        String token = sessionOf(r);
        if (token == null) return unauthorized();
        sessions.remove(token);
        return ok(new JSONObject().put("ok", true));
    }

    // ---- Account ------------------------------------------------------------------------------

    private static String utc(String pattern, long at) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(at));
    }

    private static boolean keyKnown(Object id) {
        return String.valueOf(KEY_ID).equals(String.valueOf(id));
    }

    private static Reply session(Req r) throws Exception {
        if (!loggedIn(r)) return ok(new JSONObject().put("logged_in", false));
        JSONObject key = new JSONObject().put("key_id", KEY_ID).put("display_name", "Ключ #" + KEY_ID)
                .put("is_active", expiresAt > System.currentTimeMillis())
                .put("is_admin_granted", false).put("is_premium", true)
                .put("tariff_name", "Premium").put("sub_url", SUB_URL)
                .put("expires_at", utc("yyyy-MM-dd HH:mm:ss", expiresAt));
        if (traffic >= 0) key.put("traffic_percent", traffic);
        return ok(new JSONObject().put("logged_in", true).put("email", EMAIL).put("phone", PHONE)
                .put("balance_human", "0 ₽").put("keys", new JSONArray().put(key)));
    }

    private static Reply referral(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        return ok(new JSONObject().put("balance_human", "0 ₽").put("enabled", true)
                .put("referral_code", "ECL7TV")
                .put("referral_link", "https://vpn-service.example/?ref=ECL7TV"));
    }

    private static Reply keys(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        JSONObject expiry = new JSONObject().put("date", utc("dd.MM.yyyy", expiresAt))
                .put("time", utc("HH:mm", expiresAt)).put("is_active", expiresAt > System.currentTimeMillis());
        JSONObject key = new JSONObject().put("id", KEY_ID).put("name", "Ключ #" + KEY_ID)
                .put("is_active", true)
                .put("is_admin_granted", false).put("is_premium", true)
                .put("tariff_name", "Premium").put("sub_url", SUB_URL).put("expiry", expiry)
                .put("traffic", new JSONObject().put("is_unlimited", traffic < 0)
                        .put("percent", Math.max(traffic, 0)));
        return ok(new JSONObject().put("keys", new JSONArray().put(key)));
    }

    private static JSONArray tariffList(boolean forKey) throws Exception {
        JSONArray out = new JSONArray();
        for (Tariff t : TARIFFS) {
            out.put(new JSONObject().put("id", t.id).put("name", t.name).put("short_name", t.shortName)
                    .put("duration_days", t.days).put("price_rub", t.price)
                    .put("is_current", forKey && t == KEY_TARIFF));
        }
        return out;
    }

    private static Reply tariffs(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        String key = r.query.get("vpn_key_id");
        if (key != null && !keyKnown(key)) return fail(404, "key_not_found", "Ключ не найден");
        return ok(new JSONObject().put("tariffs", tariffList(key != null)));
    }

    private static Reply keyDevices(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        if (!keyKnown(r.body.opt("key_id"))) return fail(404, "key_not_found", "Ключ не найден");
        return ok(new JSONObject().put("current_count", devices.size()).put("max_devices", MAX_DEVICES)
                .put("devices", new JSONArray(devices)));
    }

    private static Reply devicesCount(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        JSONObject count = new JSONObject().put("count", devices.size()).put("max", MAX_DEVICES);
        return ok(new JSONObject().put("keys", new JSONObject().put(String.valueOf(KEY_ID), count)));
    }

    private static Reply disconnect(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        if (!keyKnown(r.body.opt("key_id"))) {
            return json(404, new JSONObject().put("status", "error").put("message", "Ключ не найден"));
        }
        String id = String.valueOf(r.body.opt("device_id"));
        if (!devices.removeIf(d -> String.valueOf(d.opt("id")).equals(id))) {
            return json(404, new JSONObject().put("status", "error").put("message", "Устройство не найдено"));
        }
        return ok(new JSONObject().put("status", "ok"));
    }

    /** The key's subscription; its X-HWID is noted. */
    private static Reply sub(Req r) throws Exception {
        if (!SUB_URL.endsWith(r.path)) return text(404, "text/plain; charset=utf-8", "Подписка не найдена");
        hwid = r.hwid;
        return text(200, "text/plain; charset=utf-8", subscription());
    }

    // ---- Billing and support ------------------------------------------------------------------

    private static Reply payCreate(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        int tariffId = r.body.optInt("tariff_id", -1);
        Tariff t = TARIFFS.stream().filter(x -> x.id == tariffId).findFirst().orElse(null);
        boolean forKey = r.body.has("vpn_key_id");
        if (forKey && !keyKnown(r.body.opt("vpn_key_id"))) return error(404, "key_not_found");
        // With a key the tariff must be of the key's group; without one it is bought as a new key.
        if (t == null || forKey && !t.group.equals(KEY_TARIFF.group)) return error(400, "tariff_not_found");
        return switch (r.body.optString("payment_method")) {
            case "balance" -> error(402, "insufficient_balance"); // the balance is 0 ₽
            case "yookassa_qr" -> ok(order(t.price,
                    (forKey ? "Продление: ключ #" + KEY_ID + ", " : "Новый ключ: ") + t.name));
            default -> error(400, "unknown_payment_method");
        };
    }

    /** Makes a pending order and its payment link with a QR of it. */
    private static JSONObject order(int amount, String description) throws Exception {
        String id = "ord_" + token(9);
        String url = "https://vpn-service.example/pay/" + id;
        orders.put(id, new JSONObject().put("order_id", id).put("amount_rub", amount).put("status", "pending")
                .put("description", description)
                .put("created_at", utc("yyyy-MM-dd'T'HH:mm:ss'Z'", System.currentTimeMillis())));
        return new JSONObject().put("order_id", id).put("qr_url", url)
                .put("qr_image_url", "data:image/png;base64," + StubFiles.qrPng(url)).put("amount_rub", amount);
    }

    private static Reply payCheck(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        JSONObject o = orders.get(r.body.optString("order_id"));
        if (o == null) return error(404, "order_not_found");
        // Nothing is ever paid here.
        return ok(new JSONObject().put("order_id", o.getString("order_id"))
                .put("status", o.getString("status")));
    }

    private static Reply topup(Req r) throws Exception {
        if (!loggedIn(r)) return unauthorized();
        int amount = r.body.optInt("amount_rub");
        if (amount < 10) return fail(400, "invalid_amount", "Сумма пополнения — от 10 ₽");
        return ok(order(amount, "Пополнение баланса"));
    }

    private static Reply consult(Req r) throws Exception {
        String message = r.body.optString("message").trim();
        String image = r.body.optString("image_base64");
        int size;
        try {
            size = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1)).length;
        } catch (IllegalArgumentException e) {
            return fail(400, "bad_image", "Не удалось прочитать скриншот");
        }
        if (size > MAX_IMAGE) return error(413, "image_too_large");
        if (message.isEmpty() && size == 0) return fail(400, "empty_message", "Напишите вопрос");
        String lower = message.toLowerCase(Locale.ROOT);
        boolean person = lower.contains("оператор") || lower.contains("человек") || lower.contains("operator");
        String reply = person
                ? "Передаю ваш вопрос оператору: «" + message + "». Ответим в обращении."
                : "Вы спросили: «" + message + "». Попробуйте выбрать другой сервер"
                        + " или сменить протокол в настройках.";
        if (size > 0) reply += " Скриншот получен (" + (size + 1023) / 1024 + " КБ).";
        return ok(new JSONObject().put("reply", reply).put("escalate", person));
    }

    // ---- TV pairing ---------------------------------------------------------------------------

    private static Reply pairCreate() throws Exception {
        String code;
        do code = digits(6); while (pairings.containsKey(code));
        String token = token(16);
        pairings.put(code, new String[] {token, null});
        return ok(new JSONObject().put("ok", true).put("url", "https://vpn-service.example/pair?code=" + code)
                .put("code", code).put("token", token));
    }

    private static Reply pairGet(Req r) throws Exception {
        String code = r.query.getOrDefault("code", "");
        String[] pair = pairings.get(code);
        if (pair == null || !pair[0].equals(r.query.get("token"))) {
            return json(404, new JSONObject().put("ready", false).put("message", "Код не найден или устарел"));
        }
        if (pair[1] == null) return ok(new JSONObject().put("ready", false));
        // Delivered once: the pairing ends here.
        pairings.remove(code);
        return ok(new JSONObject().put("ready", true).put("body", pair[1]));
    }

    private static Reply pairSend(Req r) throws Exception {
        String[] pair = pairings.get(String.valueOf(r.body.opt("code")));
        if (pair == null) return fail(404, "not_found", "Код не найден или устарел");
        String body = r.body.optString("body").trim();
        if (body.isEmpty()) return fail(400, "empty_body", "Подписка пустая");
        pair[1] = body;
        return ok(new JSONObject().put("ok", true));
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    private static String fragment(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
