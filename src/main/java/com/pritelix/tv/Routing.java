/*
 * Keeps the chosen routing mode in the "routing" preferences and, for modes with a server variant,
 * loads a JSON rules profile plus geoip.dat and geosite.dat into the app's files directory. load
 * reads the cached profile and, if asked, replaces it with a freshly downloaded copy that parses.
 * It then compares the geoip:/geosite: tokens of the old and new profile to decide whether the geo
 * files must be downloaded regardless of their age. A failed download falls back to files already
 * on disk and only throws when no usable file exists.
 */
package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Режимы маршрутизации: правила с сервера и справочники geoip/geosite.
 */
public final class Routing {
    private Routing() {}

    /**
     * The variant is sent to the server and used in the cache file name; a null variant means no
     * rules are loaded.
     */
    public enum Mode {
        SMART("Умный", "Российские сайты напрямую, остальной трафик через VPN", "smart"),
        BS("Белые списки", "Для сетей с белыми списками: напрямую только разрешённые сервисы", "whitelist"),
        ALL("Как у всех", "Весь трафик через VPN", null);

        public final String title;
        public final String description;
        public final String variant;

        Mode(String title, String description, String variant) {
            this.title = title;
            this.description = description;
            this.variant = variant;
        }
    }

    /**
     * Geo files younger than 24 hours are not downloaded again unless the category list changed.
     */
    private static final long REFRESH_MS = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("routing", Context.MODE_PRIVATE);
    }

    public static Mode current(Context ctx) {
        try {
            // A stored name that matches no constant makes valueOf throw, so the mode falls back
            // to ALL.
            return Mode.valueOf(prefs(ctx).getString("mode", Mode.ALL.name()));
        } catch (IllegalArgumentException e) {
            return Mode.ALL;
        }
    }

    public static void set(Context ctx, Mode mode) {
        prefs(ctx).edit().putString("mode", mode.name()).apply();
    }

    /**
     * Загружает правила для режима и проверяет наличие geoip/geosite.
     * @param refresh true — попробовать обновить из сети, false — только локальный кэш
     * @return JSON профиля или null для режима без правил
     */
    public static JSONObject load(Context ctx, Mode mode, boolean refresh) throws Exception {
        if (mode.variant == null) return null;
        File dir = ctx.getFilesDir();
        String cachedProfile = null;

        // Each variant has its own cache file, so switching modes keeps the other mode's rules.
        File cached = new File(dir, "routing-" + mode.variant + ".json");
        if (cached.exists()) {
            cachedProfile = new String(Files.readAllBytes(cached.toPath()),
                    StandardCharsets.UTF_8);
        }
        String profile = cachedProfile;
        if (refresh) {
            try {
                String url = Mirrors.rebase("https://routing.example") + "/routing/profile.json?app=happ&v=" + mode.variant;
                String got = new String(get(url), StandardCharsets.UTF_8);
                // Parsing before the write keeps a malformed response from overwriting a good
                // cache; the exception lands in the catch below.
                new JSONObject(got);  // валидация
                Files.write(cached.toPath(), got.getBytes(StandardCharsets.UTF_8));
                profile = got;
            } catch (Exception e) {
                // не вышло — остаёмся на кэше
            }
        }
        if (profile == null) throw new Exception("не удалось загрузить правила маршрутизации");

        JSONObject obj = new JSONObject(profile);
        // гео-файлы перекачиваем принудительно, если изменился список гео-категорий
        boolean geoListChanged = cachedProfile == null || !geoLists(cachedProfile).equals(geoLists(profile));
        // optString gives an empty string for a missing key, which fetchGeo treats as nothing to
        // download.
        fetchGeo(new File(dir, "geoip.dat"), obj.optString("Geoipurl"), refresh, geoListChanged);
        fetchGeo(new File(dir, "geosite.dat"), obj.optString("Geositeurl"), refresh, geoListChanged);
        return obj;
    }

    static Set<String> geoLists(String json) {
        Set<String> s = new TreeSet<>();
        // TreeSet ignores duplicates and order, so two profiles compare equal when they name the
        // same categories.
        Matcher m = Pattern.compile("geo(?:ip|site):[\\w.!-]+").matcher(json);
        while (m.find()) s.add(m.group());
        return s;
    }

    private static void fetchGeo(File out, String url, boolean refresh, boolean forceByList) throws Exception {
        // For example, a file last modified 30 hours ago is stale and is downloaded again when
        // refresh is true.
        boolean fresh = !forceByList && out.exists()
                && System.currentTimeMillis() - out.lastModified() < REFRESH_MS;
        if (!refresh || fresh || url.isEmpty()) {
            if (!out.exists()) throw new Exception("нет файла " + out.getName());
            return;
        }
        try {
            byte[] data = get(url);
            // Bodies under 1024 bytes are rejected, keeping the existing file.
            if (data.length < 1024) throw new Exception("too small");
            // Writing a .tmp sibling and then renaming means a partial write never replaces the
            // current file.
            File tmp = new File(out.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) { fos.write(data); }
            if (!tmp.renameTo(out)) throw new Exception("rename failed");
        } catch (Exception e) {
            // A failed download is tolerated as long as an older file exists. After a forced one
            // fails, the old file is marked stale, so the next refresh downloads it again.
            if (!out.exists()) throw new Exception("не удалось скачать " + out.getName());
            if (forceByList) out.setLastModified(0);
        }
    }

    private static byte[] get(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        // Any status other than 200 throws before the body is read.
        if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
        try (InputStream is = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }
}
