package com.miterix.app

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.os.Looper
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class EnforcementTest {
    private val chrome = "com.android.chrome"

    @Before fun setUp() = fresh()

    private fun settings(f: Settings.() -> Settings = { this }) = Store.save(app, Settings.defaults().copy(gateEnabled = false).f())
    private fun lock(msg: String = "") {
        Prefs.setLockUntil(app, System.currentTimeMillis() + 600_000)
        Prefs.setLockMessage(app, msg)
    }

    /** Binds the service as Android does: created, then connected. */
    private fun connect() = Robolectric.setupService(GrindAccessibilityService::class.java).also(::connected)
    private fun connected(s: GrindAccessibilityService) {
        GrindAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s)
    }
    private fun GrindAccessibilityService.window(pkg: String, cls: String = "$pkg.Main") =
        onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg; className = cls })
    private fun GrindAccessibilityService.overlay() =
        Shadow.extract<ShadowWindowManagerImpl>(getSystemService(WindowManager::class.java)).views.singleOrNull() as PopupView?
    private fun GrindAccessibilityService.homes() = shadowOf(this).globalActionsPerformed.count { it == GLOBAL_ACTION_HOME }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun button(v: View) = views(v).filterIsInstance<Button>().single()
    private fun lockScreen(preview: Boolean) = Robolectric.buildActivity(LockActivity::class.java,
        Intent(app, LockActivity::class.java).putExtra("preview", preview)).setup().get()

    @Test fun lockedTrackedAppGetsThePopupWhoseButtonWaitsThenSendsHome() {
        settings { copy(dismissDelay = 1) }
        lock("Stage 2")
        val s = connect()
        s.window(chrome)
        shadowOf(Looper.getMainLooper()).idle()
        val p = s.overlay()!!
        assertTrue(texts(p).containsAll(listOf("Stage 2", "Think about it... 1s")))
        assertTrue(texts(p).any { it.matches(Regex("Locked for (9:\\d\\d|10:00)")) })
        button(p).performClick()
        assertEquals(p, s.overlay())
        Thread.sleep(1100)
        button(p).performClick()
        assertNull(s.overlay())
        assertEquals(1, s.homes())
    }

    @Test fun withoutThePopupTheUserGoesHomeAtOnceAndTheSoundKeepsItsCooldown() {
        settings { copy(showPopup = false, blockText = "Not now.") }
        lock()
        val tts = readyTts()
        val s = connect()
        s.window(chrome)
        assertNull(s.overlay())
        assertEquals(1, s.homes())
        assertEquals("Not now.", tts.lastSpokenText)
        val played = Prefs.lastBlockSound(app)
        s.window(chrome)
        assertEquals(2, s.homes())
        assertEquals(played, Prefs.lastBlockSound(app))
    }

    @Test fun systemUiAndKeyboardsKeepThePopupWhileAllowedAppsLauncherAndDialerDropIt() {
        settings { copy(allowed = setOf("org.allowed")) }
        lock()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.home"; name = "Home" } })
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("org.phone")
        shadowOf(app.getSystemService(InputMethodManager::class.java))
            .setEnabledInputMethodInfoList(listOf(InputMethodInfo("org.keys", "org.keys.Ime", "Keys", null)))
        val s = connect()
        listOf("com.android.systemui" to true, "org.keys" to true, "org.allowed" to false, "org.home" to false, "org.phone" to false)
            .forEach { (pkg, kept) ->
                s.window(chrome)
                assertNotNull(s.overlay())
                s.window(pkg)
                assertEquals(pkg, kept, s.overlay() != null)
            }
    }

    @Test fun settingsAreBlockedWhileLockedOnlyWithProtectSettings() {
        settings()
        lock()
        val s = connect()
        s.window("com.android.settings")
        assertNotNull(s.overlay())
        settings { copy(protectSettings = false) }
        s.window("com.android.settings")
        assertNull(s.overlay())
    }

    @Test fun aDueGateComesBeforeTheLockAndGoesWhenItsScreenShows() {
        settings { copy(gateEnabled = true, gateHour = 0, gateMinute = 0, gateText = "Plan first") }
        lock("Locked")
        val s = connect()
        s.window(chrome)
        assertTrue("Plan first" in texts(s.overlay()!!))
        assertEquals(MorningActivity::class.java.name, startedActivities().single().component!!.className)
        s.window(app.packageName, MorningActivity::class.java.name)
        assertNull(s.overlay())
        Prefs.setGateDone(app)
        s.window(chrome)
        assertTrue("Locked" in texts(s.overlay()!!))
    }

    @Test fun thePopupGoesWhenTheLockEnds() {
        settings()
        lock()
        val s = connect()
        s.window(chrome)
        Prefs.setLockUntil(app, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(s.overlay())
        assertEquals(0, s.homes())
    }

    @Test fun unbindingWarnsThatEnforcementIsOffUntilItConnectsAgain() {
        Prefs.setMonitoring(app, true)
        val s = connect()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        s.onUnbind(Intent())
        assertNull(GrindAccessibilityService.instance)
        assertEquals("Grind accessibility is OFF", nm.getNotification(9).extras.getString(Notification.EXTRA_TITLE))
        connected(s)
        assertNull(nm.getNotification(9))
        assertEquals(s, GrindAccessibilityService.instance)
    }

    @Test fun lockScreenShowsTheBlockTextAndSendsHome() {
        settings { copy(blockText = "Not now.", dismissDelay = 0) }
        lock()
        val a = lockScreen(preview = false)
        val p = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue("Not now." in texts(p))
        button(p).performClick()
        assertTrue(a.isFinishing)
        assertEquals(setOf(Intent.CATEGORY_HOME), startedActivities().single().categories)
    }

    @Test fun lockPreviewSpeaksAndClosesOnBackAfterTheDelayWithoutGoingHome() {
        settings { copy(blockText = "Not now.", dismissDelay = 1) }
        val tts = readyTts()
        val a = lockScreen(preview = true)
        assertEquals("Not now.", tts.lastSpokenText)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        Thread.sleep(1100)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        assertTrue(startedActivities().isEmpty())
    }

    @Test fun builtInClipsPlayInsteadOfSpeechOnTheLockPreviewAndTheBlock() {
        settings { copy(blockText = "Not now.", blockAudios = listOf("asset:clip.mp3")) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val tts = readyTts()
        fun playing() = (Sound.javaClass.getDeclaredField("mp").apply { isAccessible = true }.get(Sound) as MediaPlayer?)?.isPlaying == true
        lockScreen(preview = true)
        assertTrue(playing())
        Sound.stop()
        lock()
        connect().window(chrome)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(playing())
        assertNull(tts.lastSpokenText)
    }
}
