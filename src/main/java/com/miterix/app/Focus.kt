/*
 * Starts and stops a timed focus session through Prefs, writing its end, label and lock message,
 * and only ever extending the shared lock end.
 */
package com.miterix.app

import android.content.Context
import kotlin.math.max

/** Focus mode = a forced lock with a free-text label. */
object Focus {
    fun start(c: Context, minutes: Int, label: String) {
        // The Long literal keeps large minute counts from overflowing Int: 25 minutes adds
        // 1,500,000 ms.
        val end = System.currentTimeMillis() + minutes * 60_000L
        Prefs.setFocusEnd(c, end)
        Prefs.setFocusLabel(c, label)
        Prefs.setLockMessage(c, if (label.isBlank()) "Focus mode" else "Focus: $label")
        Prefs.setLockUntil(c, max(Prefs.lockUntil(c), end))
    }
    fun stop(c: Context) {
        // Only drop the lock if it is the focus lock. A longer lock must survive.
        if (Prefs.lockUntil(c) <= Prefs.focusEnd(c)) Prefs.setLockUntil(c, 0L)
        Prefs.setFocusEnd(c, 0L)
        Prefs.setLockMessage(c, "")
    }
}
