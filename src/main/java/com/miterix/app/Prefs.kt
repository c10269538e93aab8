/*
 * Stores the app's state in one private SharedPreferences file through typed getters and setters,
 * each bound to a fixed key. Day-based values use today(), an eight-digit year-month-day stamp,
 * either as a stored value compared against the current day or as part of a per-day key. Writes
 * use apply(), so they are queued asynchronously rather than written before the setter returns.
 */
package com.miterix.app

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Prefs {
    /**
     * Going through applicationContext means any Context passed in reaches the same preferences
     * file.
     */
    private fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("grind_state", Context.MODE_PRIVATE)

    /**
     * Locale.US keeps the digits ASCII, so stamps compare equal no matter the device locale.
     */
    fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    fun rollDay(c: Context) {
        // The empty default never equals a stamp, so the first call ever also writes the day and
        // zeroes the level.
        if (sp(c).getString("day", "") != today()) {
            sp(c).edit().putString("day", today()).putInt("level", 0).apply()
        }
    }

    fun level(c: Context): Int = sp(c).getInt("level", 0)
    fun setLevel(c: Context, v: Int) { sp(c).edit().putInt("level", v).apply() }

    fun lockUntil(c: Context): Long = sp(c).getLong("lockUntil", 0L)
    fun setLockUntil(c: Context, v: Long) { sp(c).edit().putLong("lockUntil", v).apply() }

    fun monitoring(c: Context): Boolean = sp(c).getBoolean("monitoring", false)
    fun setMonitoring(c: Context, v: Boolean) { sp(c).edit().putBoolean("monitoring", v).apply() }

    fun lastBlockSound(c: Context): Long = sp(c).getLong("lastBlockSound", 0L)
    fun setLastBlockSound(c: Context, v: Long) { sp(c).edit().putLong("lastBlockSound", v).apply() }

    /**
     * Returns the day stamp of the last setGateDone, or an empty string if never set; callers
     * compare it with today().
     */
    fun gateDoneDay(c: Context): String = sp(c).getString("gateDone", "") ?: ""
    fun setGateDone(c: Context) { sp(c).edit().putString("gateDone", today()).apply() }

    fun focusEnd(c: Context): Long = sp(c).getLong("focusEnd", 0L)
    fun setFocusEnd(c: Context, v: Long) { sp(c).edit().putLong("focusEnd", v).apply() }

    fun focusLabel(c: Context): String = sp(c).getString("focusLabel", "") ?: ""
    fun setFocusLabel(c: Context, v: String) { sp(c).edit().putString("focusLabel", v).apply() }

    fun lockMessage(c: Context): String = sp(c).getString("lockMsg", "") ?: ""
    fun setLockMessage(c: Context, v: String) { sp(c).edit().putString("lockMsg", v).apply() }

    /**
     * The key carries the date, so each day starts counting from 0 while earlier days' counts stay
     * stored.
     */
    fun pomos(c: Context): Int = sp(c).getInt("pomos_" + today(), 0)
    fun addPomo(c: Context) { sp(c).edit().putInt("pomos_" + today(), pomos(c) + 1).apply() }

    fun lastNudgeDay(c: Context): String = sp(c).getString("nudge", "") ?: ""
    fun setLastNudgeDay(c: Context) { sp(c).edit().putString("nudge", today()).apply() }
}
