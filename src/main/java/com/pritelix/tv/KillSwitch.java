/*
 * Keeps the kill-switch flag in the private "settings" preferences; it reads as off until set.
 */
package com.pritelix.tv;

import android.content.Context;
import android.content.SharedPreferences;

// Locally stored kill-switch preference.
final class KillSwitch {

	private KillSwitch() {}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	static boolean enabled(Context ctx) {
		return prefs(ctx).getBoolean("kill_switch", false);
	}

	static void setEnabled(Context ctx, boolean on) {
		// apply() updates memory at once, so enabled() sees the new value immediately.
		prefs(ctx).edit().putBoolean("kill_switch", on).apply();
	}
}
