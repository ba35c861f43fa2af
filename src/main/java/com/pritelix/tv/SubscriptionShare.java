/*
 * Builds shareable text and QR payloads from a subscription link or the stored subscription, and
 * imports subscriptions pasted as text. Import has three stages: parse looks for server links,
 * then base64-encoded links, then an http(s) URL; complete downloads that URL when nothing else
 * was found and recounts servers; save stores the body through Account, sets a preferences flag
 * and passes the URL to SubscriptionSync. That flag, read by isImported, makes qrPayload encode
 * the stored subscription instead of the typed URL. Server counts always come from
 * XrayConfig.parseSubscription, and each import stage rejects more than MAX_SERVERS.
 */
package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubscriptionShare {
    /**
     * Result of an import stage: url is set when only a subscription link was found, body holds
     * the server text once known, and error is a user-facing message that overrides the other
     * fields.
     */
    public static final class Imported {
        public String url;
        public String body;
        public int servers;
        public String error;

        /**
         * Ready to save only with no error, a body present and at least one counted server; a
         * URL-only result from parse is not ok until complete fills body.
         */
        public boolean ok() {
            return error == null && body != null && servers > 0;
        }
    }

    private static final String PREFS = "settings";
    static final String PREF_SHARE_IMPORTED = "share_imported";
    /**
     * Upper bound on parsed servers, checked by parse, complete and save.
     */
    static final int MAX_SERVERS = 200;
    /**
     * Maximum length in characters of trimmed input, downloaded bodies and decoded base64 output
     * (524288, reported as 512 KB in messages).
     */
    static final int MAX_INPUT = 512 * 1024;

    private static final String SHARE_HEADER = "\u0420\u045a\u0420\u0455\u0421\u040f \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0454\u0420\u00b0 ECLIPSE Unlimited:";
    private static final String PLAIN_HEADER = "\u0420\u045f\u0420\u0455\u0420\u0491\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0454\u0420\u00b0 ECLIPSE Unlimited (vless):";
    private static final String BASE64_HEADER = "\u0420\u045f\u0420\u0455\u0420\u0491\u0420\u0457\u0420\u0451\u0421\u0403\u0420\u0454\u0420\u00b0 ECLIPSE Unlimited (base64):";
    private static final String SHARE_HINT =
            "Добавьте как подписку в ECLIPSE Unlimited или другом VPN-клиенте (v2rayNG, Happ, Streisand).";

    // Сколько серверов показываем ссылками открытым текстом; при большем числе отдаём base64.
    private static final int PLAIN_SHARE_LIMIT = 5;
    /**
     * Longest string returned as a QR payload; longer candidates fall through or yield null.
     */
    private static final int QR_LIMIT = 1800;

    /**
     * Matches any supported server link up to the next whitespace, so trailing punctuation is
     * stripped later by trimTail.
     */
    private static final Pattern VLESS =
            Pattern.compile("(?:vless|vmess|trojan|ss|hysteria2|hy2)://\\S+");
    /**
     * Stops at whitespace, quotes and brackets so a URL wrapped in text or markup is cut at its
     * boundary.
     */
    private static final Pattern HTTP =
            Pattern.compile("https?://[^\\s\"'<>()\\[\\]{}]+");
    /**
     * Runs of 24 or more characters from the standard and URL-safe base64 alphabets, used to find
     * encoded blocks inside surrounding text.
     */
    private static final Pattern BASE64_RUN =
            Pattern.compile("[A-Za-z0-9+/=_-]{24,}");
    /**
     * Whole-string check that text is already base64 with no other characters.
     */
    private static final Pattern BASE64_ONLY =
            Pattern.compile("[A-Za-z0-9+/=_-]+");

    private SubscriptionShare() {}

    // Если ссылка подписки задана, делимся ею, иначе — сохранённой подпиской.
    public static String shareText(Context context, String savedUrl) {
        // Control characters are dropped first, so a URL made only of whitespace and newlines
        // counts as empty and the saved subscription is used.
        String typed = oneLine(savedUrl);
        if (!typed.isEmpty()) {
            return shareTextFor(typed, null);
        }
        return savedShareText(context);
    }

    /**
     * Typed URL wins; otherwise the saved subscription text is formatted, and null means there is
     * nothing to share.
     */
    static String shareTextFor(String typedUrl, String savedSubscription) {
        String url = oneLine(typedUrl);
        if (!url.isEmpty()) {
            return SHARE_HEADER + "\n"
                    + url + "\n\n"
                    + SHARE_HINT;
        }
        return savedShareText(savedSubscription);
    }

    // Текст для отправки сохранённой подписки: ссылки открытым текстом или base64.
    public static String savedShareText(Context context) {
        // With no context the saved subscription cannot be read, so there is nothing to share.
        if (context == null) {
            return null;
        }
        return savedShareText(Account.savedSubscription(context));
    }

    /**
     * Returns null for missing, empty or oversized input, parse failures or zero servers, so
     * callers need only a null check.
     */
    static String savedShareText(String savedSubscription) {
        if (savedSubscription == null) {
            return null;
        }
        String saved = savedSubscription.trim();
        if (saved.isEmpty() || saved.length() > MAX_INPUT) {
            return null;
        }
        List<XrayConfig.Server> servers;
        try {
            // Parsing the whole text only decides whether anything usable exists and how many
            // servers there are; the shared body is built separately below.
            servers = XrayConfig.parseSubscription(saved);
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
        if (servers.isEmpty()) {
            return null;
        }
        // Non-null when the text contains at least one valid link; a pure base64 subscription
        // yields null and takes the else branch.
        String vless = extractVless(saved);
        String body;
        if (vless != null) {
            // Up to five servers are shared as readable links; for example seven servers skip this
            // and the link list is base64-encoded instead.
            if (servers.size() <= PLAIN_SHARE_LIMIT) {
                return PLAIN_HEADER + "\n\n"
                        + vless + "\n\n"
                        + SHARE_HINT;
            }
            // MIME encoding splits output into 76-character lines separated by newlines.
            body = base64(vless);
        } else {
            // base64-подписка остаётся компактной, её не нужно декодировать и перекодировать.
            body = compactBase64(saved);
        }
        if (body == null) {
            return null;
        }
        return BASE64_HEADER + "\n\n"
                + body + "\n\n"
                + SHARE_HINT;
    }

    public static String qrPayload(Context context, String savedUrl) {
        // Reads the imported flag and saved subscription here so qrPayloadFor stays free of
        // Android state.
        return qrPayloadFor(isImported(context), savedUrl, context == null ? null : Account.savedSubscription(context));
    }

    /**
     * Tries, in order, the typed URL, the extracted link list, the already-base64 subscription,
     * then base64 of the whole text, returning the first that fits QR_LIMIT or null.
     */
    static String qrPayloadFor(boolean imported, String typedUrl, String savedSubscription) {
        // Для импортированной подписки ссылку не используем, кодируем саму подписку.
        if (!imported) {
            String url = oneLine(typedUrl);
            if (!url.isEmpty()) {
                // An over-long typed URL returns null at once rather than falling back to the
                // saved subscription.
                return url.length() <= QR_LIMIT ? url : null;
            }
        }
        if (savedSubscription == null) {
            return null;
        }
        String saved = savedSubscription.trim();
        if (saved.isEmpty() || saved.length() > MAX_INPUT) {
            return null;
        }
        String vless = extractVless(saved);
        if (vless != null && vless.length() <= QR_LIMIT) {
            return vless;
        }
        // Whitespace is removed so a multi-line base64 subscription can be checked and used as one
        // string.
        String compact = saved.replaceAll("\\s+", "");
        if (compact.length() <= QR_LIMIT && BASE64_ONLY.matcher(compact).matches()) {
            return compact;
        }
        // Output is about four thirds of the input plus newlines: 1300 ASCII characters give 1736
        // base64 characters in 23 lines, 1758 with separators, which fits; larger input returns
        // null.
        String encoded = base64(saved);
        return encoded != null && encoded.length() <= QR_LIMIT ? encoded : null;
    }

    /**
     * Never throws: every failure, including OutOfMemoryError, is reported through the error field
     * of the returned object.
     */
    public static Imported parse(String text) {
        Imported r = new Imported();
        if (text == null || text.trim().isEmpty()) {
            r.error = "Пустой текст: подписка не найдена";
            return r;
        }
        // The size check runs on the trimmed original and again after unwrapping, since a decoded
        // query value can differ in length from the link around it.
        String clean = text.trim();
        if (clean.length() > MAX_INPUT) {
            r.error = "Текст слишком большой: подписка не должна превышать " + (MAX_INPUT / 1024) + " КБ";
            return r;
        }
        try {
            // A custom-scheme import link is replaced by the value of its url, data, text or sub
            // parameter; other text passes through unchanged.
            clean = unwrapImportLink(clean).trim();
            if (clean.isEmpty()) {
                r.error = "Пустой текст: подписка не найдена";
                return r;
            }
            if (clean.length() > MAX_INPUT) {
                r.error = "Текст слишком большой: подписка не должна превышать "
                        + (MAX_INPUT / 1024) + " КБ";
                return r;
            }

            // Текст содержит сами ссылки серверов; каждую проверяем отдельно.
            String vless = extractVless(clean);
            // Links win over base64 and URLs; if none count as servers, the base64 attempt runs
            // next.
            if (vless != null) {
                int count = countServers(vless);
                if (count > MAX_SERVERS) {
                    r.error = tooManyServers();
                    return r;
                }
                if (count > 0) {
                    r.body = vless;
                    r.servers = count;
                    return r;
                }
            }

            // Текст может содержать base64-подписку.
            String decoded = decodeBase64Subscription(clean);
            // Only reached when no valid link was found directly; decoding must yield text with at
            // least one supported link.
            if (decoded != null) {
                int count = countServers(decoded);
                if (count > MAX_SERVERS) {
                    r.error = tooManyServers();
                    return r;
                }
                if (count > 0) {
                    r.body = decoded;
                    r.servers = count;
                    return r;
                }
            }

            // Ссылка на подписку: скачивается позже в complete().
            String url = extractHttpUrl(clean);
            // A URL result has no body and no server count until complete downloads and checks it.
            if (url != null) {
                r.url = url;
                return r;
            }
            r.error = "В тексте нет ни ссылки подписки, ни ключей vless";
            return r;
        } catch (Exception | OutOfMemoryError e) {
            r.error = "Не удалось разобрать подписку";
            return r;
        }
    }

    /**
     * Mutates and returns the same object; a URL without body triggers a blocking download,
     * otherwise the existing body is recounted.
     */
    public static Imported complete(Context context, Imported found) {
        if (found == null) {
            found = new Imported();
            found.error = "Нет данных для импорта";
            return found;
        }
        if (found.url != null && found.body == null) {
            try {
                // Sends to the found URL with 15_000 as the third argument and null for the
                // remaining parameters.
                Http.Reply reply = Http.send(found.url, null, 15_000,
                        null, null);
                // Any status other than exactly 200, including other 2xx codes, is treated as
                // failure.
                if (reply.code != 200) {
                    found.error = "Сервер подписки ответил HTTP " + reply.code;
                    return found;
                }
                String body = reply.text == null ? "" : reply.text.trim();
                if (body.isEmpty()) {
                    found.error = "Сервер вернул пустую подписку";
                    return found;
                }
                if (body.length() > MAX_INPUT) {
                    found.error = "Ответ сервера слишком большой: больше "
                            + (MAX_INPUT / 1024) + " КБ";
                    return found;
                }
                int count = countServers(body);
                if (count > MAX_SERVERS) {
                    found.error = tooManyServers();
                    return found;
                }
                if (count == 0) {
                    found.error = "В подписке нет поддерживаемых серверов";
                    return found;
                }
                // error is cleared so ok() can succeed after a successful download.
                found.body = body;
                found.servers = count;
                found.error = null;
                return found;
            } catch (Exception | OutOfMemoryError e) {
                found.error = "Не удалось скачать подписку. Проверьте соединение с интернетом";
                return found;
            }
        }
        // Covers a result with neither body nor URL, such as an object that parse marked with an
        // error.
        if (found.body == null) {
            found.error = "Нет данных для импорта";
            return found;
        }
        try {
            int count = countServers(found.body);
            if (count > MAX_SERVERS) {
                // The count is stored even when rejected, so callers can see how many servers were
                // present.
                found.servers = count;
                found.error = tooManyServers();
                return found;
            }
            found.servers = count;
            found.error = count == 0 ? "В подписке нет поддерживаемых серверов" : null;
            return found;
        } catch (Exception | OutOfMemoryError e) {
            found.servers = 0;
            found.error = "Не удалось прочитать подписку";
            return found;
        }
    }

    /**
     * error takes priority; a URL-only result gets a message that the link will be downloaded and
     * checked before saving.
     */
    public static String importSummary(Imported found) {
        if (found == null) {
            return "Подписка не найдена";
        }
        if (found.error != null) {
            return found.error;
        }
        if (found.body == null && found.url != null) {
            return "Ссылка подписки найдена. Скачаем её и проверим серверы перед сохранением.";
        }
        return "Серверов в подписке: " + found.servers;
    }

    // Сохраняет подписку и запоминает ссылку для синхронизации, если она есть.
    public static boolean save(Context context, Imported found) {
        // Requires a body, so a URL-only result must pass through complete before it can be saved.
        if (context == null || found == null || found.body == null) {
            return false;
        }
        try {
            // Recounts rather than trusting found.servers, because the object is public and its
            // fields can be changed between stages.
            int count = countServers(found.body);
            // Zero servers returns false without setting an error.
            if (count == 0) {
                return false;
            }
            if (count > MAX_SERVERS) {
                found.error = tooManyServers();
                return false;
            }
            Account.saveSubscription(context, found.body);
            found.servers = count;
            found.error = null;
            // The flag is set only after the subscription is stored, so isImported is true only
            // after a successful save call.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PREF_SHARE_IMPORTED, true)
                    .apply();
            // With a source URL it is remembered for later sync; a pasted body with no URL clears
            // any previously remembered one.
            String url = oneLine(found.url);
            if (!url.isEmpty()) {
                SubscriptionSync.remember(context, url);
            } else {
                SubscriptionSync.forget(context);
            }
            return true;
        } catch (Exception | OutOfMemoryError ignored) {
            return false;
        }
    }

    private static String tooManyServers() {
        return "В подписке слишком много серверов (максимум " + MAX_SERVERS + ")";
    }

    /**
     * Missing context reads as not imported.
     */
    public static boolean isImported(Context context) {
        return context != null
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_SHARE_IMPORTED, false);
    }

    /**
     * Exceptions from preferences are ignored; with null context nothing happens.
     */
    public static void clearImported(Context context) {
        if (context != null) {
            try {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .remove(PREF_SHARE_IMPORTED)
                        .apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Joins every link that parses into at least one server, one per line, and returns null when
     * none do.
     */
    private static String extractVless(String text) {
        Matcher m = VLESS.matcher(text);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        while (m.find()) {
            String link = validVless(m.group());
            if (link != null) {
                // Post-increment puts a newline before every link except the first: two valid
                // links give "a\nb".
                if (count++ > 0) {
                    sb.append('\n');
                }
                sb.append(link);
            }
        }
        return count == 0 ? null : sb.toString();
    }

    private static String validVless(String raw) {
        // Trailing punctuation is removed before validation, so a link ending a sentence with a
        // period still parses.
        String link = trimTail(raw);
        try {
            return XrayConfig.parseSubscription(link).isEmpty() ? null : link;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries the whole text as one base64 block, then up to three of the first eight long runs
     * inside it, longest first.
     */
    private static String decodeBase64Subscription(String text) {
        String compact = text.replaceAll("\\s+", "");
        String whole = decodeBase64(compact);
        if (isSubscriptionText(whole)) {
            return whole.trim();
        }
        Matcher m = BASE64_RUN.matcher(compact);
        List<String> runs = new ArrayList<>();
        // Collection stops at eight runs, and at most three of them are decoded, bounding work on
        // large text.
        while (m.find() && runs.size() < 8) {
            runs.add(m.group());
        }
        // Сначала пробуем самые длинные блоки.
        runs.sort((a, b) -> b.length() - a.length());
        for (int i = 0; i < Math.min(3, runs.size()); i++) {
            String part = decodeBase64(runs.get(i));
            if (isSubscriptionText(part)) {
                return part.trim();
            }
        }
        return null;
    }

    /**
     * Decoded text must be within MAX_INPUT, contain a link pattern and yield at least one server.
     */
    private static boolean isSubscriptionText(String text) {
        return text != null
                && text.length() <= MAX_INPUT
                && VLESS.matcher(text).find()
                && countServers(text) > 0;
    }

    /**
     * Accepts unpadded input by adding padding, tries the standard and then the URL-safe alphabet,
     * and returns null for empty, invalid, oversized or zero-length results.
     */
    static String decodeBase64(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // A remainder of 1 can never be valid base64, so such input is rejected before decoding.
        int mod = raw.length() % 4;
        if (mod == 1) {
            return null;
        }
        // A 10-character input has remainder 2 and gets two '=' to reach 12; an 11-character input
        // gets one '='.
        String value = mod == 0 ? raw : raw + (mod == 2 ? "==" : "=");
        for (Base64.Decoder decoder : new Base64.Decoder[]{
                Base64.getDecoder(), Base64.getUrlDecoder()}) {
            try {
                byte[] bytes = decoder.decode(value);
                // Пустой или слишком большой результат не принимаем.
                if (bytes.length != 0 && bytes.length <= MAX_INPUT) {
                    return new String(bytes, StandardCharsets.UTF_8);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Returns null on failure so callers can treat it like the other helpers.
     */
    private static String base64(String text) {
        try {
            return Base64.getMimeEncoder(76, new byte[]{'\n'})
                    .encodeToString(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Already-base64 text is shared as it is with whitespace removed; anything else is encoded.
     */
    private static String compactBase64(String text) {
        String compact = text.replaceAll("\\s+", "");
        if (BASE64_ONLY.matcher(compact).matches()) {
            return compact;
        }
        return base64(text);
    }

    /**
     * Returns the first match that, after trimming trailing punctuation, is an http or https URI
     * with a non-empty host.
     */
    static String extractHttpUrl(String text) {
        Matcher m = HTTP.matcher(text);
        while (m.find()) {
            String u = trimTail(m.group());
            if (isHttpUrl(u)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Malformed URIs throw and are reported as false.
     */
    private static boolean isHttpUrl(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only text starting with the custom scheme, compared case-insensitively, is unwrapped, and
     * only when a non-empty query follows '?'.
     */
    private static String unwrapImportLink(String text) {
        if (!text.toLowerCase(Locale.ROOT).startsWith("eclipsevpn://")) {
            return text;
        }
        int q = text.indexOf('?');
        if (q < 0 || q + 1 >= text.length()) {
            return text;
        }
        for (String part : text.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            // Skips parts with no '=' or an empty key.
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).toLowerCase(Locale.ROOT);
            if (!"url".equals(key) && !"data".equals(key)
                    && !"text".equals(key) && !"sub".equals(key)) {
                continue;
            }
            try {
                // '+' is escaped first because URLDecoder turns it into a space, which would
                // corrupt base64 payloads.
                String v = URLDecoder.decode(
                        part.substring(eq + 1).replace("+", "%2B"), "UTF-8");
                // A blank value is ignored so later parameters can still supply the subscription.
                if (!v.trim().isEmpty()) {
                    return v;
                }
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    private static String trimTail(String s) {
        int end = s.length();
        while (end > 0 && ".,;:!?)]}»…\"'`".indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(0, end);
    }

    private static int countServers(String text) {
        return XrayConfig.parseSubscription(text).size();
    }

    /**
     * Returns "" for null, letting callers test isEmpty without a null check.
     */
    static String oneLine(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder r = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Every character below 0x20, including newlines and tabs, is dropped rather than
            // replaced by a space.
            if (c >= 0x20) {
                r.append(c);
            }
        }
        return r.toString().trim();
    }
}
