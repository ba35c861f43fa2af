package com.pritelix.tv;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in by phone, email code, short account code or OAuth with PKCE.
 *
 * The durable account credential is the site_session cookie, kept in the
 * WebView cookie store. The PKCE verifier is single-use and is removed after
 * the callback exchange.
 */
public final class Login {

    public static final String CALLBACK_SCHEME = "eclipsevpn";

    private Login() {
    }

    /** Provider ids from the public OAuth endpoint; empty on any error. */
    public static List<String> providers() {
        List<String> out = new ArrayList<>();
        try {
            String json = Http.get("/api/public/oauth/providers", 8000);
            JSONArray arr = new JSONObject(json).getJSONArray("providers");
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        } catch (Exception ignore) {
            // Empty list on failure.
        }
        return out;
    }

    /** The OAuth start URL ({@code /auth/<provider>/start}) in PKCE mode.
     * The verifier is generated here and saved for the one callback exchange. */
    public static Uri startUrl(Context context, String provider) throws Exception {
        // 48 random bytes encode to 64 base64url characters (48 × 4 / 3, no padding), which is
        // inside the 43 to 128 character range PKCE allows for a verifier.
        byte[] rnd = new byte[48];
        new SecureRandom().nextBytes(rnd);
        String verifier = b64url(rnd);
        // apply() updates the in-memory preferences at once, so finish() in the same process can
        // read the verifier before the disk write completes. A new start overwrites any earlier
        // verifier.
        context.getSharedPreferences("login", Context.MODE_PRIVATE)
                .edit().putString("verifier", verifier).apply();
        String challenge = challenge(verifier);
        // The start URL follows the current mirror base. The challenge is base64url without
        // padding, so it needs no escaping; only the provider id is encoded.
        return Uri.parse(Mirrors.rebase("https://control.example")
                + "/auth/" + Uri.encode(provider)
                + "/start?client=app&code_challenge=" + challenge);
    }

    /** S256 PKCE challenge, fixed at 43 base64url ASCII characters. */
    static String challenge(String verifier) throws Exception {
        // SHA-256 yields 32 bytes, and 32 bytes encode to 43 characters without padding. The
        // verifier is pure base64url, so the US-ASCII encoding loses nothing.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return b64url(digest);
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** POST JSON to the primary host; a site_session cookie in the reply is
     * stored in the WebView cookie manager and flagged as session_saved. */
    private static JSONObject post(String path, JSONObject payload) throws Exception {
        // Unlike startUrl, requests here always go to the primary host and are not rebased.
        Http.Reply reply = Http.send("https://control.example" + path, payload.toString(),
                30000, null, null);
        // An empty reply parses as an empty object, so callers fall back to their default message
        // instead of hitting a parse exception.
        JSONObject json = new JSONObject(reply.text.isEmpty() ? "{}" : reply.text);
        if (reply.cookies != null) {
            for (String cookie : reply.cookies) {
                // Only site_session cookies are stored. session_saved is added here and not by the
                // server, and callers treat it as the success marker.
                if (!cookie.startsWith("site_session=")) continue;
                CookieManager.getInstance().setCookie("https://control.example", cookie);
                // flush() writes the cookie to persistent storage so it survives a process kill.
                CookieManager.getInstance().flush();
                json.put("session_saved", true);
            }
        }
        return json;
    }

    public static JSONObject phoneRequest(String phone) throws Exception {
        return post("/api/public/auth/phone/request",
                new JSONObject().put("phone", phone));
    }

    public static JSONObject phoneCheck(String phone, Object callId, String enteredCode)
            throws Exception {
        JSONObject body = new JSONObject().put("phone", phone).put("call_id", callId);
        // A null code leaves entered_code out of the body entirely.
        if (enteredCode != null) body.put("entered_code", enteredCode);
        return post("/api/public/auth/phone/check", body);
    }

    /** True if the server allows email login; false on any error. */
    public static boolean emailEnabled() {
        try {
            return new JSONObject(Http.get("/api/public/site-info", 8000))
                    .optBoolean("email_login_enabled");
        } catch (Exception ignore) {
            return false;
        }
    }

    /** Request an email login code; null on success, otherwise a short
     * user-facing error. */
    public static String emailStart(String email) {
        try {
            JSONObject response = post("/api/public/account/email/start",
                    new JSONObject().put("email", email));
            // Success is the server's ok flag, because this step issues no session cookie.
            if (response.optBoolean("ok")) return null;
            String msg = response.optString("message");
            return msg.isEmpty() ? "Не удалось отправить письмо" : msg;
        } catch (Exception ignore) {
            return "Нет связи с сервером";
        }
    }

    /** Complete email-code login; the site_session cookie is saved by post().
     * Null on success. */
    public static String emailVerify(String email, String code) {
        try {
            JSONObject response = post("/api/public/account/email/verify",
                    new JSONObject().put("email", email).put("code", code));
            if (response.optBoolean("session_saved")) return null;
            String msg = response.optString("message");
            return msg.isEmpty() ? "Код неверный или истёк" : msg;
        } catch (Exception ignore) {
            return "Нет связи с сервером";
        }
    }

    /** Sign in with a short account code; null on success. */
    public static String withCode(String code) {
        try {
            JSONObject response = post("/api/public/account/session-login",
                    new JSONObject().put("code", code));
            if (response.optBoolean("session_saved")) return null;
            String msg = response.optString("message");
            return msg.isEmpty() ? "Не удалось войти" : msg;
        } catch (Exception ignore) {
            return "Нет связи с сервером";
        }
    }

    /** Handles the OAuth callback: exchanges the code with the saved PKCE
     * verifier. Null on success, otherwise a user-facing error. */
    public static String finish(Context context, Uri callback) {
        String code = callback.getQueryParameter("code");
        String verifier = context.getSharedPreferences("login", Context.MODE_PRIVATE)
                .getString("verifier", null);
        // These early returns sit outside the try, so the finally block does not run and the saved
        // verifier survives a callback without a code.
        if (code == null || code.isEmpty()) {
            return "Сервер не вернул код входа";
        }
        if (verifier == null) {
            return "Вход не начат. Нажмите кнопку входа в приложении";
        }
        try {
            JSONObject out = post("/api/public/account/oauth-exchange",
                    new JSONObject().put("code", code).put("code_verifier", verifier));
            if (out.optBoolean("session_saved")) return null;
            String msg = out.optString("message");
            return msg.isEmpty() ? "Не удалось войти" : msg;
        } catch (Exception ignored) {
            return "Нет связи с сервером";
        } finally {
            // Once an exchange is attempted, the verifier is removed whether it succeeded, was
            // rejected or failed on the network. A retry needs a fresh startUrl().
            context.getSharedPreferences("login", Context.MODE_PRIVATE)
                    .edit().remove("verifier").apply();
        }
    }
}
