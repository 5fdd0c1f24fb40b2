package com.evronia.clone.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the user's appearance choice: a light/dark [mode] and an [accent]
 * color (ARGB int; 0 = none chosen).
 */
class ThemeStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("clone_theme", Context.MODE_PRIVATE)

    fun mode(): ThemeMode = runCatching {
        // A missing key reads as "AUTO"; an unrecognized stored name makes valueOf throw, which
        // also falls back to AUTO.
        ThemeMode.valueOf(prefs.getString("mode", ThemeMode.AUTO.name)!!)
    }.getOrDefault(ThemeMode.AUTO)

    fun setMode(mode: ThemeMode) {
        prefs.edit().putString("mode", mode.name).apply()
    }

    /** 0 = none chosen. */
    fun accent(): Int = prefs.getInt("accent", 0)

    /**
     * 0 means no accent, so fully transparent black cannot be stored as a color.
     */
    fun setAccent(argb: Int) {
        prefs.edit().putInt("accent", argb).apply()
    }
}
