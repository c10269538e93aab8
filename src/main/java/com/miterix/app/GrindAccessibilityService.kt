/*
 * Watches window-state changes and, on each one, combines Gate.due with the lock end from Prefs to
 * decide whether anything must be enforced. classify sorts the foreground package into block, safe
 * or ignore, and a single full-screen overlay is shown or removed, with overlay and overlayIsGate
 * recording what is up. The morning gate takes precedence over a lock popup. Notification id 9 is
 * shared by the OFF warning and its cancel on reconnect.
 */
package com.miterix.app

import android.accessibilityservice.AccessibilityService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.PixelFormat
import android.os.Build
import android.telecom.TelecomManager
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * Enforcement. On each window change it decides whether the lock or the morning gate is due and,
 * if so, covers blocked apps with a popup or sends the user to the launcher.
 */
class GrindAccessibilityService : AccessibilityService() {

    /**
     * BLOCK covers or leaves the app, SAFE removes any overlay, IGNORE keeps whatever overlay is
     * showing.
     */
    private enum class Verdict { BLOCK, SAFE, IGNORE }

    override fun onServiceConnected() {
        // Published so goHome and openGate use this live service instead of plain intents.
        instance = this
        // clear the "accessibility is off" warning
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(9)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared so the companion helpers fall back to intents once unbound.
        instance = null
        hideOverlay()
        // the Grind accessibility is OFF. When Grind is in active use, say so —
        // without the service the locks and the morning gate do nothing.
        if (Prefs.monitoring(this) || Store.load(this).gateEnabled) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CH, "Grind alerts", NotificationManager.IMPORTANCE_HIGH))
            // Tapping the warning opens the system accessibility settings; FLAG_IMMUTABLE is
            // required for PendingIntents on newer Android versions.
            val open = PendingIntent.getActivity(
                this, 9, Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE
            )
            nm.notify(
                9,
                NotificationCompat.Builder(this, CH)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("Grind accessibility is OFF")
                    .setContentText("Locks and the morning gate are not working. Tap to turn it back on.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(open).setAutoCancel(true).build()
            )
        }
        return super.onUnbind(intent)
    }

    override fun onDestroy() { hideOverlay(); super.onDestroy() }

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        // Only new foreground windows matter; content and scroll events are dropped early.
        if (e == null || e.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = e.packageName?.toString() ?: return
        // Grind's own windows are never classified, so they are never blocked.
        if (pkg == packageName) {
            // our own activities: once one of them shows, the gate overlay is no longer needed
            if (overlayIsGate) {
                val cls = e.className?.toString().orEmpty()
                // Only an Activity window drops the gate, so other windows from this package leave
                // it up.
                if (cls.endsWith("Activity")) hideOverlay()
            }
            return
        }
        val s = Store.load(this)
        val now = System.currentTimeMillis()
        val gateDue = Gate.due(this)
        val frozen = now < Prefs.lockUntil(this)
        // With neither gate nor lock in force, any leftover overlay is removed, e.g. right after a
        // lock expires.
        if (!gateDue && !frozen) { hideOverlay(); return }
        when (classify(pkg, s, frozen)) {
            Verdict.IGNORE -> Unit                 // system UI / keyboards — neither hide nor re-show
            Verdict.SAFE -> hideOverlay()          // safe apps drop the overlay
            Verdict.BLOCK -> {
                if (gateDue) { showGate(); return }            // the daily gate comes first
                if (overlay != null && !overlayIsGate) return  // a lock popup is already up — leave it
                // A focus or lock message from Prefs wins; an empty one falls back to the
                // configured block text.
                val msg = Prefs.lockMessage(this).ifEmpty { s.blockText }
                // With audioCooldown 30 the window is 30,000 ms, so a sound at t blocks further
                // sounds until more than 30,000 ms later; missing files are filtered out, leaving
                // null when none remain.
                if (now - Prefs.lastBlockSound(this) > s.audioCooldown * 1000L) {
                    Prefs.setLastBlockSound(this, now)
                    Sound.play(this, s.blockAudios.filter { Media.exists(it) }.randomOrNull(), msg)
                }
                if (!s.showPopup) { performGlobalAction(GLOBAL_ACTION_HOME); return }
                // The callback always removes the overlay and stops sound; when its flag is false
                // the user is also sent home.
                val v = PopupView(
                    this, s, msg, s.blockMedia.filter { File(it).exists() }.randomOrNull(), "Back to home", s.dismissDelay, true,
                    { lockEnded -> hideOverlay(); Sound.stop(); if (!lockEnded) performGlobalAction(GLOBAL_ACTION_HOME) }
                )
                // showOverlay returns false when the window manager refuses the view.
                if (!showOverlay(v, gate = false)) {
                    // couldn't draw — surface a full-screen lock instead
                    try { startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)) } catch (_: Exception) {}
                }
            }
        }
    }

    /** Show the morning gate now: open MorningActivity and cover the screen with the gate popup. */
    fun showGate() {
        val s = Store.load(this)
        // The activity starts every time; once its window shows, the own-package branch in
        // onAccessibilityEvent removes the gate overlay.
        try { startActivity(gateIntent(this)) } catch (_: Exception) {}
        if (overlay != null && overlayIsGate) return  // the gate overlay is already up — leave it
        val v = PopupView(this, s, s.gateText, null, "Plan my day", 0, false, { _ ->
            hideOverlay()
            // reopen the plan flow. Guarded: the button tap must never crash.
            try { startActivity(gateIntent(this)) } catch (_: Exception) {}
        })
        // A failed add is ignored here; the next blocking event while the gate is due tries again.
        showOverlay(v, gate = true)
    }

    private fun showOverlay(v: PopupView, gate: Boolean): Boolean {
        // Removing first keeps at most one overlay attached.
        hideOverlay()
        // TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service draw over other apps without
        // the draw-over-apps permission; MATCH_PARENT with the layout flags covers the whole
        // screen.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        // layoutInDisplayCutoutMode exists from API 28; ALWAYS lets the overlay extend into the
        // cutout area too.
        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        // The tracking fields change only after addView succeeds, so a failure leaves no stale
        // overlay reference.
        return try { wm.addView(v, lp); overlay = v; overlayIsGate = gate; true }
        catch (_: Exception) { false }
    }

    private fun hideOverlay() {
        // Removal errors are swallowed and the fields are reset regardless.
        overlay?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        overlay = null; overlayIsGate = false
    }

    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var overlay: PopupView? = null
    private var overlayIsGate = false

    /** Decide what to do with the window that just came to the front. */
    private fun classify(pkg: String, s: Settings, locked: Boolean): Verdict {
        // Checks run in order and the first match decides; for example, a package that is both
        // allowed and tracked is SAFE.
        if (pkg == "com.android.systemui" || pkg == "android") return Verdict.IGNORE   // shade / power menu / anr dialog overlay the topmost app without closing it
        val pm = packageManager
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.enabledInputMethodList.any { it.packageName == pkg }) return Verdict.IGNORE // keyboards are ignored
        if (pkg in s.allowed) return Verdict.SAFE                       // allow-list always wins
        if (pkg in s.tracked) return Verdict.BLOCK                      // tracked apps are blocked
        // locked is the lock state alone, so while only the gate is due this rule does not block
        // the PROTECTED packages.
        if (locked && s.protectSettings && pkg in PROTECTED) return Verdict.BLOCK // while locked, settings and installers are blocked too
        val home = pm.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        if (pkg == home?.activityInfo?.packageName) return Verdict.SAFE // never trap the user on the launcher
        val telecom = getSystemService(TELECOM_SERVICE) as? TelecomManager
        if (pkg == telecom?.defaultDialerPackage) return Verdict.SAFE    // the phone app is never blocked
        // any other user-installed app is blocked; preinstalled system apps are left alone
        return try {
            // An unknown package throws and is treated as SAFE.
            val ai = pm.getApplicationInfo(pkg, 0)
            if (ai.flags and ApplicationInfo.FLAG_SYSTEM == 0) Verdict.BLOCK else Verdict.SAFE
        } catch (_: Exception) { Verdict.SAFE }
    }

    override fun onInterrupt() {}

    companion object {
        private val CH = "grind_alert"
        /** Settings, the package installers and the permission controller — blocked while
         *  locked when protectSettings is on. */
        private val PROTECTED = setOf(
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.google.android.permissioncontroller"
        )
        /**
         * Set in onServiceConnected and cleared in onUnbind; null whenever the service is not
         * bound.
         */
        var instance: GrindAccessibilityService? = null

        /** Send the user to the launcher: through the live service if bound, otherwise with the
         *  home intent. */
        fun goHome(c: Context) {
            // A bound service returns after the global action; the intent path runs only when none
            // is bound.
            instance?.let { it.performGlobalAction(GLOBAL_ACTION_HOME); return }
            try { c.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }

        /** Open the morning gate. Prefers the live service; otherwise starts MorningActivity. */
        fun openGate(c: Context) {
            instance?.let { it.showGate(); return }
            try { c.startActivity(gateIntent(c)) } catch (_: Exception) {}
        }

        /**
         * NEW_TASK is needed when starting from a non-Activity context; CLEAR_TOP brings an
         * existing MorningActivity to the front, clearing activities above it.
         */
        private fun gateIntent(c: Context) =
            Intent(c, MorningActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
