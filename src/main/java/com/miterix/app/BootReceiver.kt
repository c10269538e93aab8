/*
 * After boot completes, restarts MonitorService, but only when the monitoring preference is on.
 */
package com.miterix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_BOOT_COMPLETED && Prefs.monitoring(c)) MonitorService.start(c)
    }
}
