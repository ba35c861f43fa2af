package com.pritelix.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Аккаунт текущей сессии — через JSON-эндпоинты сайта. Авторизация — cookie site_session
 * из общего хранилища (Http).
 */
public final class Account {

    /**
     * Every account request is built on this base; only fetchSubscription goes to another host.
     */
    public static final String SITE = "https://vpn-portal.example";

    public enum State { LOGGED_OUT, NO_SUBSCRIPTION, EXPIRED, ACTIVE }

    public State state = State.LOGGED_OUT;
    public String email, phone, balance, tariff, tariffName, devices, subUrl;
    public Integer keyId;                                          // id выбранного ключа
    public JSONArray deviceList = new JSONArray();                 // подключённые устройства
    public JSONArray tariffs = new JSONArray();                    // тарифы выбранного ключа
    public JSONArray keys = new JSONArray();                       // все ключи/подписки аккаунта
    public Bitmap avatar;                                          // аватар из сессии (base64)
    public String referralLink, referralCode;                      // реферальная программа
    public boolean referralEnabled;
    public boolean trialAvailable;                                 // аккаунт без ключей — доступен пробный период
    public Date expires;
    public int devicesUsed, devicesMax;
    public double trafficPercent = -1;                             // трафик выбранного ключа (%); <0 — безлимит/нет данных
    public boolean adminGranted, premium;                          // «назначена админом» / «Платный»

    private static volatile String hwid;   // HWID устройства — ставится на время загрузки подписки

    /**
     * Cookie сессии из общего хранилища → /api/public/account/session.
     * Возвращает пустой Account при отсутствии авторизации; бросает исключение при сетевой ошибке.
     */
    public static Account load(Integer wantedKeyId) throws Exception {
        Account a = new Account();
        String cookie = Http.sessionCookie();
        // With no cookie, or one without site_session, nobody is logged in. The result is a
        // LOGGED_OUT account and no request is made.
        if (cookie == null || !cookie.contains("site_session=")) return a;   // не залогинен

        JSONObject s = new JSONObject(http(SITE + "/api/public/account/session", cookie, null));
        // A reply without logged_in true is treated like a missing cookie, so state stays
        // LOGGED_OUT. A non-200 reply throws instead.
        if (!s.optBoolean("logged_in")) return a;                            // сессия недействительна

        // Баланс и реферальная ссылка — через /api/referral; если недоступен — баланс из сессии.
        try {
            JSONObject r = new JSONObject(http(SITE + "/api/referral", cookie, null));
            a.balance = r.optString("balance_human", null);
            a.referralEnabled = r.optBoolean("enabled", false);
            a.referralCode = r.optString("referral_code", null);
            a.referralLink = r.optString("referral_link", null);
        } catch (Exception e) {
            // If the referral call fails, only the balance falls back to the session. The referral
            // fields keep their null/false defaults.
            a.balance = s.optString("balance_human", null);
        }
        // isNull is checked first so that an explicit JSON null becomes Java null, not the text
        // "null".
        a.email = s.isNull("email") ? null : s.optString("email", null);
        a.phone = s.isNull("phone") ? null : s.optString("phone", null);
        a.avatar = decodeAvatar(s);

        // Ключи — из /api/keys; если он не ответил или пуст — ключи из сессии.
        JSONArray keys = s.optJSONArray("keys");
        // /api/keys replaces the session keys only when it converts to at least one key. An empty
        // list there keeps the session keys.
        try {
            JSONArray keysApi = new JSONObject(http(SITE + "/api/keys", cookie, null)).optJSONArray("keys");
            JSONArray converted = fromApiKeys(keysApi);
            if (converted.length() > 0) keys = converted;
        } catch (Exception e) {
            // A failure here is swallowed only if the session already supplied keys. Otherwise the
            // network error goes to the caller.
            if (keys == null || keys.length() == 0) throw e;          // ключей нет ни там, ни там
        }
        if (keys == null || keys.length() == 0) {
            a.state = State.NO_SUBSCRIPTION;       // аккаунт есть, подписки нет
            // keyId is still null here, so loadTariffs also asks whether a trial is available.
            a.loadTariffs(cookie);                 // тарифы нужны и без подписки
            return a;
        }
        a.keys = keys;
        // pickKey returns -1 only for an empty array, and that case was handled above, so the
        // index is valid.
        JSONObject key = keys.getJSONObject(pickKey(keys, wantedKeyId, new Date()));
        boolean alive = isAlive(key, new Date());
        a.state = alive ? State.ACTIVE : State.EXPIRED;

        // Without display_name, the label is built from key_id, e.g. key 7 gives "Ключ #7".
        a.tariff = key.optString("display_name", "Ключ #" + key.optInt("key_id"));
        a.adminGranted = key.optBoolean("is_admin_granted", false);
        a.premium = key.optBoolean("is_premium", false);
        a.tariffName = key.optString("tariff_name", "");
        a.expires = parseDate(key.optString("expires_at", ""));
        a.subUrl = key.isNull("sub_url") ? null : key.optString("sub_url", null);
        // keyId must be set before loadTariffs. That way tariffs are requested for this key and
        // the trial check is skipped.
        a.keyId = key.has("key_id") ? Integer.valueOf(key.getInt("key_id")) : null;
        // A missing traffic_percent gives -1, which by the field's rule means unlimited or
        // unknown.
        a.trafficPercent = key.optDouble("traffic_percent", -1);

        // Тарифы/цены выбранного ключа.
        a.loadTariffs(cookie);

        // Устройства — только для активного ключа.
        if (a.state == State.ACTIVE) {
            try {
                // The key id is sent as a JSON body, e.g. {"key_id":7}.
                JSONObject d = new JSONObject(http(SITE + "/api/public/account/key/devices", cookie,
                        new JSONObject().put("key_id", key.getInt("key_id")).toString()));
                a.setDevices(d.optInt("current_count"), d.optInt("max_devices", 0));
                if (d.optJSONArray("devices") != null) a.deviceList = d.getJSONArray("devices");
            } catch (Exception e) {
                // Фолбэк: счётчик из /api/devices. Его сбой не мешает уже загруженным данным.
                try {
                    JSONObject dev = new JSONObject(http(SITE + "/api/devices", cookie, null));
                    JSONObject keysDev = dev.optJSONObject("keys");
                    // Per-key counters here are keyed by the key id as a string, e.g. "7".
                    JSONObject c = keysDev != null ? keysDev.optJSONObject(String.valueOf(a.keyId)) : null;
                    if (c != null) a.setDevices(c.optInt("count"), c.optInt("max"));
                } catch (Exception ignored) { }
            }
        }
        return a;
    }

    /** Аватар из поля avatar_base64 сессии; нет или битый — null. */
    private static Bitmap decodeAvatar(JSONObject s) {
        String data = s.optString("avatar_base64", "");
        // An empty field and the literal text "null" both mean there is no avatar.
        if (data.isEmpty() || "null".equals(data)) return null;
        try {
            byte[] raw = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(raw, 0, raw.length);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            return null;
        }
    }

    /** current/max → строка для показа (или просто current, если лимит неизвестен/0). */
    private void setDevices(int current, int max) {
        devicesUsed = current;
        devicesMax = max;
        // With a known limit, both numbers are shown around a separator. With max 0, only the
        // count is shown, e.g. current 2 gives "2".
        devices = max > 0 ? current + " \u0420\u0451\u0420\u00b7 " + max : String.valueOf(current);
    }

    /** Тарифы/цены выбранного ключа. Не критично: при сбое просто без тарифов. */
    private void loadTariffs(String cookie) {
        try {
            // With no key the query is empty, so the tariff list is not tied to any key.
            String q = keyId == null ? "" : "?vpn_key_id=" + keyId;
            JSONObject t = new JSONObject(http(SITE + "/api/tariffs" + q, cookie, null));
            // On failure the previous tariffs array is kept, which is empty by default.
            if (t.optJSONArray("tariffs") != null) tariffs = t.getJSONArray("tariffs");
        } catch (Exception ignored) { }
        // Без ключа — узнаём, доступен ли пробный период.
        if (keyId == null) {
            try {
                trialAvailable = new JSONObject(http(SITE + "/api/public/tariffs", cookie, null))
                        .optBoolean("trial_available");
            } catch (Exception ignored) { }
        }
    }

    /** Конвертация ключей из /api/keys к контракту сессии (key_id, display_name, is_active, expires_at,
     *  traffic_percent). Дата там «dd.MM.yyyy» + «HH:mm» → приводим к «yyyy-MM-dd HH:mm:ss» для parseDate.
     *  Активность = is_active ключа И (если срок указан) is_active срока. */
    static JSONArray fromApiKeys(JSONArray keysApi) throws Exception {
        JSONArray out = new JSONArray();
        // A missing keys array converts to an empty list, and load then keeps the session keys.
        if (keysApi == null) return out;
        for (int i = 0; i < keysApi.length(); i++) {
            JSONObject k = keysApi.getJSONObject(i);
            JSONObject exp = k.optJSONObject("expiry");
            JSONObject nk = new JSONObject()
                    .put("key_id", k.getInt("id"))
                    .put("display_name", k.optString("name", "Ключ #" + k.getInt("id")))
                    .put("is_active", k.optBoolean("is_active", true)
                            && (exp == null || exp.optBoolean("is_active", true)))
                    .put("is_admin_granted", k.optBoolean("is_admin_granted", false))
                    .put("is_premium", k.optBoolean("is_premium", false))
                    .put("tariff_name", k.optString("tariff_name", ""))
                    .put("sub_url", k.isNull("sub_url") ? JSONObject.NULL : k.optString("sub_url"));
            if (exp != null) {
                // The date "dd.MM.yyyy" is reordered and the time appended, giving "yyyy-MM-dd
                // HH:mm:00". A missing time becomes 00:00.
                String[] d = exp.optString("date").split("\\.");
                // Any other date shape leaves expires_at unset, so the key is treated as having no
                // end date.
                if (d.length == 3)
                    nk.put("expires_at", d[2] + "-" + d[1] + "-" + d[0] + " "
                            + exp.optString("time", "00:00") + ":00");
            }
            JSONObject tr = k.optJSONObject("traffic");
            // Unlimited traffic leaves traffic_percent absent, which load reads as -1.
            if (tr != null && !tr.optBoolean("is_unlimited", false))
                nk.put("traffic_percent", tr.optDouble("percent", -1));
            out.put(nk);
        }
        return out;
    }

    /** Живой ключ = активен И не истёк. Бессрочный (expires_at нет) живёт по одному флагу. */
    static boolean isAlive(JSONObject key, Date now) {
        Date exp = parseDate(key.optString("expires_at", ""));
        // An unparseable expires_at also counts as no end date. An expiry equal to now counts as
        // expired.
        return key.optBoolean("is_active", true) && (exp == null || exp.after(now));
    }

    /**
     * Какой ключ показывать после загрузки списка:
     *  1. тот, что выбран (wantedKeyId), если он ещё есть;
     *  2. иначе живой с максимальным сроком (expires_at);
     *  3. иначе первый в списке.
     */
    static int pickKey(JSONArray keys, Integer wantedKeyId, Date now) {
        Date best = null;
        int bestIdx = -1;
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.optJSONObject(i);
            // A match on the wanted id wins at once, even if that key is expired or inactive.
            if (wantedKeyId != null && k.optInt("key_id", -1) == wantedKeyId) return i;
            Date exp = parseDate(k.optString("expires_at", ""));
            boolean alive = k.optBoolean("is_active", true) && (exp == null || exp.after(now));
            // The first live key is taken. It is then replaced by any live dated key that expires
            // later, and an undated pick loses to any dated live key.
            if (alive && (bestIdx < 0 || (exp != null && (best == null || exp.after(best)))))
                { bestIdx = i; best = exp; }
        }
        if (bestIdx >= 0) return bestIdx;
        // Returns -1 only for an empty list.
        return keys.length() > 0 ? 0 : -1;
    }

    /** Выйти: запрос logout на сервер + стираем cookie. */
    public static void logout() {
        String cookie = Http.sessionCookie();
        if (cookie != null) {
            // Server logout is best effort; the local cookies are removed either way.
            try { http(SITE + "/api/public/account/logout", cookie, "{}"); }
            catch (Exception ignored) { /* сеть недоступна — всё равно стираем локально */ }
        }
        // This clears every cookie in the WebView store, not only site_session.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    // ---- Сохранённая подписка (файл в приватной памяти приложения) -------------

    private static File savedFile(Context c) { return new File(c.getFilesDir(), "subscription.txt"); }

    /** Сохранить текст подписки. */
    static void saveSubscription(Context c, String text) {
        // Write errors are ignored, so a failed save can leave a previous file, or no file, in
        // place.
        try { Files.write(savedFile(c).toPath(), text.getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) { }
    }

    static String savedSubscription(Context c) {
        // Returns null when the file is missing or unreadable.
        try { return new String(Files.readAllBytes(savedFile(c).toPath()), StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
    }

    static boolean hasSavedSubscription(Context c) { return savedFile(c).exists(); }

    static void clearSavedSubscription(Context c) {
        savedFile(c).delete();
        SubscriptionSync.forget(c);
    }

    /** Скачать подписку по sub_url; HWID передаётся в запрос только на время загрузки. Возвращает текст. */
    public static String fetchSubscription(String subUrl, String deviceId) throws Exception {
        // http() reads hwid from this static field. It is cleared in finally, so later account
        // requests go out without it, even after a failed download.
        hwid = deviceId;
        try { return http(subUrl, null, null); }
        finally { hwid = null; }
    }

    /** Разбор даты в нескольких форматах; без зоны — UTC. */
    static Date parseDate(String s) {
        // Formats are tried in order and the first successful strict parse wins. Empty or
        // unmatched input gives null, which callers treat as "no end date".
        for (String fmt : new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd HH:mm:ss.SSSSSS", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                // A new formatter is made for each try because SimpleDateFormat keeps mutable
                // state.
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
                f.setLenient(false);
                // Strings without a zone are read as UTC. Formats with XXX take the offset from
                // the string.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s);
            } catch (Exception ignored) { }
        }
        return null;
    }

    private static String http(String url, String cookie, String body) throws Exception {
        Http.Reply r = Http.send(url, body, 15000, cookie, hwid);
        // Any status other than 200 becomes an exception, so callers' catch blocks also cover
        // server errors such as 401 or 500.
        if (r.code != 200) throw new Exception("HTTP " + r.code);
        return r.text;
    }
}
