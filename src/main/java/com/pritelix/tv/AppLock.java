package com.pritelix.tv;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

/**
 * Защита приложения системной блокировкой (биометрия или код устройства).
 * После ухода из приложения дольше чем на GRACE_MS подтверждение спрашивается снова.
 */
final class AppLock {

    /** Сколько можно отсутствовать в приложении без повторного подтверждения. */
    private static final long GRACE_MS = 60_000L;

    /** Подтверждение уже пройдено в этом процессе. */
    private static boolean unlocked;
    /** Когда последний раз ушли из приложения. */
    private static long leftAt;

    private AppLock() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static boolean available(Context c) {
        // True only when a PIN, pattern or password is set. Without one, the lock is neither
        // offered nor enforced.
        return c.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("app_lock", false);
    }

    static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("app_lock", on).putBoolean("app_lock_offered", true).apply();
        // Turning the lock on counts as already unlocked, so the user is not asked right away.
        // Turning it off clears the flag.
        unlocked = on; // решили сами — уже не спрашиваем сразу
        leftAt = System.currentTimeMillis();
    }

    /** Разовое предложение включить. */
    static boolean shouldOffer(Context c) {
        // The offer appears at most once, and only on a secured device.
        return !prefs(c).getBoolean("app_lock_offered", false) && available(c);
    }

    static void markOffered(Context c) {
        prefs(c).edit().putBoolean("app_lock_offered", true).apply();
    }

    /** Нужно ли спросить подтверждение прямо сейчас. */
    static boolean mustAsk(Context c) {
        // If the device lock is removed later, an enabled app lock is skipped without asking.
        if (!enabled(c) || !available(c)) return false;
        // Asks when not yet unlocked in this process, or when more than 60 s have passed since
        // left().
        return !unlocked || System.currentTimeMillis() - leftAt > GRACE_MS;
    }

    /** Ушли из приложения. */
    static void left() {
        leftAt = System.currentTimeMillis();
    }

    /** Подтверждение пройдено. */
    static void unlock() {
        unlocked = true;
        // leftAt is reset here so the grace window counts from the unlock, not from the last
        // left().
        leftAt = System.currentTimeMillis();
    }

    /** Подтверждение системным экраном ввода кода. */
    @SuppressWarnings("deprecation")
    private static void askCode(Activity host, int requestCode, Runnable onPassed) {
        Intent i = host.getSystemService(KeyguardManager.class)
                .createConfirmDeviceCredentialIntent("\u0420'\u0421\u2026\u0420\u0455\u0420\u0491 \u0420\u0406 ECLIPSE", null);
        // Without a confirmation screen, the check counts as passed.
        if (i == null) { // экрана подтверждения нет — пропускаем
            onPassed.run();
            return;
        }
        // The result arrives in the host's onActivityResult under requestCode. onPassed is not
        // called here.
        host.startActivityForResult(i, requestCode);
    }

    /** До API 29 нет BiometricPrompt: спрашиваем код устройства. */
    static void ask(Activity host, int requestCode, Runnable onPassed, Runnable onRefused) {
        // Before API 29, the device code screen is always used.
        if (Build.VERSION.SDK_INT < 29) {
            askCode(host, requestCode, onPassed);
            return;
        }
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(host)
                .setTitle("\u0420'\u0421\u2026\u0420\u0455\u0420\u0491 \u0420\u0406 ECLIPSE");
        // From API 30, weak biometrics or the device code are allowed. API 29 uses the older
        // device credential flag.
        if (Build.VERSION.SDK_INT >= 30) {
            b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            b.setDeviceCredentialAllowed(true);
        }
        // The CancellationSignal is not kept, so this prompt cannot be cancelled from here.
        b.build().authenticate(new CancellationSignal(), host.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        Log.i("Eclipse", "app lock passed");
                        onPassed.run();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        Log.w("Eclipse", "app lock error " + code + ": " + msg);
                        // Отмена — отказ; прочие ошибки — запасной путь через код устройства.
                        if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) onRefused.run();
                        else askCode(host, requestCode, onPassed);
                    }
                });
    }
}
