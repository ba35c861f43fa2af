package com.pritelix.tv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Self-update from the site's offer: a newer build is downloaded to the cache and committed to a
 * PackageInstaller session. The installer's result arrives in UpdateReceiver.
 */
final class Updater {

    private static final String TAG = "Eclipse";
    private static final String OFFER_URL = "https://vpn-service.example/app/update.json";

    private Updater() {
    }

    /** Install a newer build on the caller's thread; errors are only logged. */
    static void run(Context context, boolean silent) {
        try {
            JSONObject offer = offer();
            if (offer.optInt("version_code") > BuildConfig.VERSION_CODE) {
                install(context, offer, silent);
            }
        } catch (Exception e) {
            Log.w(TAG, "update failed", e);
        }
    }

    /** Check on a thread of its own, install with the user's confirmation and report the outcome. */
    static void checkNow(Context context, Consumer<String> report) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            String text;
            try {
                JSONObject offer = offer();
                String name = offer.optString("version_name");
                if (offer.optInt("version_code") <= BuildConfig.VERSION_CODE) {
                    text = "Установлена последняя версия " + BuildConfig.VERSION_NAME;
                } else {
                    text = install(app, offer, false) ? "Устанавливаем версию " + name + "…"
                            : "Версия " + name + " уже устанавливается";
                }
            } catch (Exception e) {
                text = "Не удалось проверить обновление: " + e.getMessage();
            }
            report.accept(text);
        }, "update-check").start();
    }

    /** Hand over the offer's changelog on the first start after the installed version changed. */
    static void checkChangelog(Context context, Consumer<String> show) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences sp = app.getSharedPreferences("update", Context.MODE_PRIVATE);
                int seen;
                // Read and marked together, so two quick starts cannot both show it.
                synchronized (Updater.class) {
                    seen = sp.getInt("seen_code", 0);
                    sp.edit().putInt("seen_code", BuildConfig.VERSION_CODE).apply();
                }
                // Nothing remembered means a first install, which has nothing new to tell.
                if (seen == 0 || seen == BuildConfig.VERSION_CODE) return;
                String log = offer().optString("changelog");
                if (!log.isEmpty()) show.accept(log);
            } catch (Exception e) {
                Log.w(TAG, "changelog not loaded", e);
            }
        }, "update-changelog").start();
    }

    private static JSONObject offer() throws Exception {
        Http.Reply reply = Http.send(OFFER_URL, null, 15000, null, null);
        if (reply.code != 200) throw new IOException("HTTP " + reply.code);
        return new JSONObject(reply.text);
    }

    /** Download and commit the offered APK. False while another install is under way. */
    private static boolean install(Context context, JSONObject offer, boolean silent)
            throws Exception {
        if (!InstallFlow.begin(context)) return false;
        try {
            File apk = new File(context.getCacheDir(), "update.apk");
            HttpURLConnection con = (HttpURLConnection) new URL(offer.getString("apk_url")).openConnection();
            con.setConnectTimeout(10_000);
            con.setReadTimeout(30_000);
            if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                copy(in, out);
            }
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The choice exists from Android 12; older systems always ask the user. After a
            // silent install failed, the user is asked until one goes through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(silent && !InstallFlow.silentFailed(context)
                        ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    copy(in, out);
                    session.fsync(out);
                }
                apk.delete();
                // Mutable, so the installer can add its status extras to the broadcast.
                PendingIntent result = PendingIntent.getBroadcast(context, id,
                        new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_MUTABLE);
                session.commit(result.getIntentSender());
            }
        } catch (Exception e) {
            // Nothing was committed, so no result will come to finish the attempt.
            InstallFlow.finish(context, false);
            throw e;
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
    }
}
