package com.bradelix.game.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny SharedPreferences wrapper for app-wide settings that are independent of any single
 * game session — right now just the vibration toggle.
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("global_conquest_prefs", Context.MODE_PRIVATE)

    /**
     * Defaults to true when never stored. apply() updates the in-memory value at once and writes
     * to disk later.
     */
    var vibrationEnabled: Boolean
        get() = sp.getBoolean(KEY_VIBRATION, true)
        set(value) = sp.edit().putBoolean(KEY_VIBRATION, value).apply()

    companion object {
        private const val KEY_VIBRATION = "vibration_enabled"
    }
}
