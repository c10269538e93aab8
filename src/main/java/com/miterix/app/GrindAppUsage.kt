/*
 * Suspending wrappers that take the tracked list from the current settings state and pass it to
 * UsageTracker for today's totals and history.
 */
package com.miterix.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun todayUsage(c: Context, s: MutableState<Settings>): Map<String, Long> =
    UsageTracker.today(c, s.value.tracked)

suspend fun historyUsage(c: Context, s: MutableState<Settings>): List<Long> =
    UsageTracker.history(c, s.value.tracked)
