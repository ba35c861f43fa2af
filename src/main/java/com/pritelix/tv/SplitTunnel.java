/*
 * Stores a split-tunnelling mode and a set of package names in the "split" preferences and applies
 * them to a VpnService.Builder. The listed apps are either the only ones sent through the VPN or
 * the ones sent around it. installed supplies the launchable apps that a picker can offer. apply
 * must run before the builder establishes the interface.
 */
package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.VpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Раздельное туннелирование через Builder.addAllowedApplication / addDisallowedApplication.
 * Режим и список приложений хранятся в настройках.
 */
final class SplitTunnel {
    private SplitTunnel() {}

    enum Mode {
        OFF("Выключен"),
        INCLUDE("Только выбранные через VPN"),
        EXCLUDE("Выбранные мимо VPN");

        final String title;
        Mode(String t) { this.title = t; }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("split", Context.MODE_PRIVATE);
    }

    static Mode mode(Context ctx) {
        try {
            // A stored name that matches no constant falls back to OFF instead of throwing.
            return Mode.valueOf(prefs(ctx).getString("mode", Mode.OFF.name()));
        } catch (IllegalArgumentException e) {
            return Mode.OFF;
        }
    }

    static void setMode(Context ctx, Mode mode) {
        prefs(ctx).edit().putString("mode", mode.name()).apply();
    }

    static Set<String> packages(Context ctx) {
        // The set from getStringSet must not be modified, so callers get their own mutable copy.
        return new HashSet<>(prefs(ctx).getStringSet("packages", new HashSet<>()));
    }

    static void setPackages(Context ctx, Set<String> pkgs) {
        prefs(ctx).edit().putStringSet("packages", pkgs).apply();
    }

    /** Применяет правило к ещё не построенному Builder. */
    static void apply(VpnService.Builder builder, Context ctx) {
        Mode mode = mode(ctx);
        // OFF adds nothing, so every app goes through the VPN.
        if (mode == Mode.OFF) return;
        for (String pkg : packages(ctx)) {
            // For example, in INCLUDE with the list {a, b, own package}, only a and b are added.
            if (pkg.equals(ctx.getPackageName())) continue; // своё приложение не трогаем
            // Choosing one method by mode keeps the builder from mixing allowed and disallowed
            // apps; an uninstalled package throws and is skipped without stopping the rest.
            try {
                if (mode == Mode.INCLUDE) builder.addAllowedApplication(pkg);
                else builder.addDisallowedApplication(pkg);
            } catch (Exception e) {
                // пакет не установлен — пропускаем
            }
        }
    }

    static final class AppInfo {
        final String pkg;
        final String label;
        final Drawable icon;

        AppInfo(String pkg, String label, Drawable icon) {
            this.pkg = pkg;
            this.label = label;
            this.icon = icon;
        }
    }

    /** Установленные приложения с запускаемой activity, кроме своего, по названию. */
    static List<AppInfo> installed(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<AppInfo> out = new ArrayList<>();
        // Apps without a launch intent, neither a regular nor a TV launcher entry, are skipped, so
        // services and libraries don't appear in the list.
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (ai.packageName.equals(ctx.getPackageName())) continue;
            if (pm.getLaunchIntentForPackage(ai.packageName) == null
                    && pm.getLeanbackLaunchIntentForPackage(ai.packageName) == null) continue;
            // A failed label or icon lookup drops only that app.
            try {
                out.add(new AppInfo(ai.packageName,
                        String.valueOf(pm.getApplicationLabel(ai)),
                        pm.getApplicationIcon(ai)));
            } catch (Exception ignored) {}
        }
        // The case-insensitive comparison puts "apple" before "Zoom".
        Collections.sort(out, (a, b) -> a.label.compareToIgnoreCase(b.label));
        return out;
    }
}
