package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.util.Locale;

/**
 * State of the self-update install, kept in preferences so that Updater, UpdateReceiver (which
 * gets the installer's result) and MainActivity see the same attempt.
 */
final class InstallFlow {

    /** An install whose result has not come within an hour is taken as lost. */
    private static final long STALE_MS = 60 * 60 * 1000L;

    /** What stopped an install, as far as the installer's status and message tell. */
    enum Problem { BLOCKED, ABORTED, INVALID, CONFLICT, STORAGE, INCOMPATIBLE, OTHER }

    private InstallFlow() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("install", Context.MODE_PRIVATE);
    }

    /** Claim the install. False while another one is under way and not yet stale. */
    static synchronized boolean begin(Context context) {
        SharedPreferences sp = prefs(context);
        long now = System.currentTimeMillis();
        if (now - sp.getLong("started", 0) < STALE_MS) return false;
        sp.edit().putLong("started", now).apply();
        return true;
    }

    /** The installer's result came (or the attempt ended before a commit). */
    static synchronized void finish(Context context, boolean installed) {
        SharedPreferences.Editor edit = prefs(context).edit().remove("started");
        // Only a success clears the mark, so after a failed silent install every later one asks
        // the user until an install goes through.
        if (installed) edit.remove("silent_failed");
        edit.apply();
    }

    static void markSilentFailed(Context context) {
        prefs(context).edit().putBoolean("silent_failed", true).apply();
    }

    static boolean silentFailed(Context context) {
        return prefs(context).getBoolean("silent_failed", false);
    }

    /** Ask MainActivity to retry the install the next time it comes to the front. */
    static void requestRetryOnReturn(Context context) {
        prefs(context).edit().putBoolean("retry", true).apply();
    }

    /** Whether a retry was requested; clears the request. */
    static synchronized boolean consumePending(Context context) {
        SharedPreferences sp = prefs(context);
        boolean pending = sp.getBoolean("retry", false);
        if (pending) sp.edit().remove("retry").apply();
        return pending;
    }

    static Problem problemForFailure(int status, String message) {
        // Play Protect reports its block as a plain failure; only the message names it.
        if (status == PackageInstaller.STATUS_FAILURE_BLOCKED || message != null
                && message.toLowerCase(Locale.ROOT).contains("play protect")) {
            return Problem.BLOCKED;
        }
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED: return Problem.ABORTED;
            case PackageInstaller.STATUS_FAILURE_INVALID: return Problem.INVALID;
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return Problem.CONFLICT;
            case PackageInstaller.STATUS_FAILURE_STORAGE: return Problem.STORAGE;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return Problem.INCOMPATIBLE;
            default: return Problem.OTHER;
        }
    }

    /** One sentence for the notice; only the generic case carries the installer's message. */
    static String describeFailure(int status, String message) {
        switch (problemForFailure(status, message)) {
            case BLOCKED: return "Установку остановил Play Protect. Разрешите установку ECLIPSE и повторите.";
            case ABORTED: return "Установка отменена.";
            case INVALID: return "Файл обновления повреждён, повторите загрузку.";
            case CONFLICT: return "Обновление конфликтует с установленной версией.";
            case STORAGE: return "Недостаточно памяти для установки.";
            case INCOMPATIBLE: return "Обновление несовместимо с этим устройством.";
            default: return "Не удалось установить обновление"
                    + (message == null || message.isEmpty() ? "." : ": " + message);
        }
    }
}
