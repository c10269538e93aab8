/*
 * Lists launchable apps from launcher-activity entries, one per package with the first label kept.
 * It leaves out this app and sorts by label, ignoring case.
 */
package com.miterix.app

import android.content.Context
import android.content.Intent

internal suspend fun installedApps(c: Context): List<AppItem> {
    val pm = c.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(intent, 0)
        .map { AppItem(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .distinctBy { it.pkg }
        .filter { it.pkg != c.packageName }
        .sortedBy { it.label.lowercase() }
}
