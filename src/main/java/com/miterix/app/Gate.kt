/*
 * Decides from Store settings, the done-day in Prefs and the local clock whether today's gate
 * should show.
 */
package com.miterix.app

import android.content.Context
import java.util.Calendar

/** Whether the daily morning plan should be gated right now. */
object Gate {
    /** True when the user should be shown the plan-your-day flow right now. */
    fun due(c: Context): Boolean {
        val s = Store.load(c)
        if (!s.gateEnabled) return false
        if (Prefs.gateDoneDay(c) == Prefs.today()) return false
        val now = Calendar.getInstance()
        val mins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // E.g. a gate at 7:30 gives 450; at 7:29 mins is 449, so this stays false until 7:30.
        return mins >= s.gateHour * 60 + s.gateMinute
    }
}
