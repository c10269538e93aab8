/*
 * Handles the DONE broadcast by toggling the current top task from Tasks, and does nothing when
 * there is no top task.
 */
package com.miterix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Toggles the current top task when the done action arrives. */
class TaskActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action is ignored.
        if (i.action == DONE) Tasks.top(c)?.let { Tasks.toggle(c, it.id) }
    }
    companion object { const val DONE = "com.miterix.app.TASK_DONE" }
}
