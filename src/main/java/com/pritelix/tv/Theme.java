package com.pritelix.tv;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Calendar;

/**
 * The app's palette, picked by the theme the user chose in Settings.
 */
final class Theme {
    /** How the theme is chosen. */
    enum Mode {
        /**
         * name() is the stored value, so renaming a constant sends saved choices back to SYSTEM.
         * title is the label shown to the user.
         */
        SYSTEM("Как на телефоне"),
        TIME("По времени суток"),
        LIGHT("Светлая"),
        DARK("Тёмная");

        final String title;

        Mode(String title) {
            this.title = title;
        }
    }

    /**
     * The palette fields are zero until apply runs, and apply must run again after the mode
     * changes.
     */
    static int bg;
    static int bg2;
    /** Opaque card surface. */
    static int card;
    /** Card fill, translucent in the dark scheme. */
    static int cardFill;
    static int text;
    static int text2;
    static int gold;

    /** Foreground for the accent-filled button. */
    static final int ON_GOLD = 0xFF05070D;

    /** Whether the dark palette is active. */
    static boolean dark = true;

    /** Time-based theme is dark from here to DAY_FROM. */
    private static final int NIGHT_FROM = 21;
    /**
     * The night window wraps past midnight, so isNight joins the bounds with OR. Hours 21–23 and
     * 0–6 are dark.
     */
    private static final int DAY_FROM = 7;

    private Theme() {
    }

    static Mode mode(Context context) {
        String stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("theme", Mode.SYSTEM.name());
        try {
            // An unknown stored name falls back to SYSTEM instead of throwing.
            return Mode.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return Mode.SYSTEM;
        }
    }

    static void setMode(Context context, Mode mode) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("theme", mode.name()).apply();
    }

    /**
     * Whether the chosen mode resolves to the dark palette right now.
     * TIME is dark late evening and overnight; SYSTEM follows the system.
     */
    static boolean wantsDark(Context context) {
        switch (mode(context)) {
            case DARK:
                return true;
            case LIGHT:
                return false;
            case TIME:
                // HOUR_OF_DAY is 0–23 in the default time zone, read at call time.
                return isNight(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            // Only SYSTEM reaches here, and the night bits of uiMode decide.
            default:
                int night = context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                return night == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    static boolean isNight(int hour) {
        return hour >= NIGHT_FROM || hour < DAY_FROM;
    }

    /** Picks the palette. */
    static void apply(Context context) {
        // The local variable shadows the field, hence the qualified assignment below.
        boolean dark = wantsDark(context);
        Theme.dark = dark;
        bg = dark ? 0xFF05070D : 0xFFF4F5F9;
        bg2 = dark ? 0xFF0A1020 : 0xFFFFFFFF;
        card = dark ? 0xFF0A1020 : 0xFFFFFFFF;
        // Dark scheme: a mostly opaque dark fill; light scheme: opaque white.
        cardFill = dark ? 0xE60D1426 : 0xFFFFFFFF;
        text = dark ? 0xFFFFFFFF : 0xFF12151C;
        text2 = dark ? 0xFF9BA4B5 : 0xFF5C6474;
        gold = dark ? 0xFFF5C04A : 0xFFA9740F;
    }
}
