package com.miterix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MonitorTest {
    private val m = midnight()
    private val chrome = "com.android.chrome"
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() = fresh()

    private fun monitor(vararg minutes: Int, nudgeHour: Int = 24) {
        Store.save(app, Settings.defaults().copy(stages = minutes.mapIndexed { i, x -> Stage(x, "Stage ${i + 1}", null, 5) }, nudgeHour = nudgeHour))
        Prefs.setMonitoring(app, true)
    }

    private fun start() = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1).get()

    private fun notification(title: String) = nm.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }
    private fun ongoing() = nm.allNotifications.firstOrNull { it.flags and Notification.FLAG_ONGOING_EVENT != 0 }
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Lets a minute pass and waits until the next tick has shown [task] as the top task. */
    private fun nextTick(task: String) {
        Tasks.add(app, task)
        Tasks.star(app, Tasks.load(app).last().id)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        idleUntil { ongoing()?.text() == "Next: $task" }
    }

    @Test fun todayAndHistoryCountTrackedForegroundTime() = runBlocking {
        used("a", m + 1_000, m + 61_000)
        used("a", m + 100_000, m + 130_000)
        used("b", m + 200_000, null)
        used("c", m + 1_000, m + 90_000)
        used("a", m - 600_000, m - 300_000)
        val before = System.currentTimeMillis()
        val today = UsageTracker.today(app, setOf("a", "b"))
        val after = System.currentTimeMillis()
        assertEquals(setOf("a", "b"), today.keys)
        assertEquals(90_000L, today["a"])
        assertTrue(today["b"]!! in before - m - 200_000..after - m - 200_000)
        val history = UsageTracker.history(app, setOf("a", "b"))
        assertEquals(7, history.size)
        assertEquals(listOf(0L, 0L, 0L, 0L, 0L, 300_000L), history.take(6))
        assertTrue(history[6] >= today.values.sum())
    }

    @Test fun eachStageFiresOnceADaySpeakingItsTextAndLocking() {
        monitor(1, 100)
        used(chrome, m + 1_000, m + 91_000)
        val tts = readyTts()
        start()
        idleUntil { Prefs.level(app) == 1 }
        assertEquals("Stage 1", tts.lastSpokenText)
        assertEquals("Stage 1", Prefs.lockMessage(app))
        assertTrue(Prefs.lockUntil(app) - System.currentTimeMillis() in 290_000..300_000)
        Prefs.setLockMessage(app, "")
        nextTick("one")
        assertEquals("", Prefs.lockMessage(app))
        app.getSharedPreferences("grind_state", 0).edit().putString("day", "20000101").commit()
        val longer = System.currentTimeMillis() + 3_600_000
        Prefs.setLockUntil(app, longer)
        nextTick("two")
        assertEquals("Stage 1", Prefs.lockMessage(app))
        assertEquals(longer, Prefs.lockUntil(app))
    }

    @Test fun eveningNudgeCountsTodaysTasksOnceADayAndOpensTheApp() {
        monitor(100, nudgeHour = 0)
        Tasks.add(app, "A")
        Thread.sleep(2)
        Tasks.add(app, "B")
        Tasks.toggle(app, Tasks.load(app)[0].id)
        start()
        idleUntil { notification("How did today go?") != null }
        val n = notification("How did today go?")!!
        assertEquals("1 of 2 tasks done today", n.text())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        nextTick("C")
        assertNull(notification("How did today go?"))
    }

    @Test fun ongoingNotificationShowsMinutesAndTheTopTaskWhoseDoneTicksIt() {
        monitor(100)
        used(chrome, m + 1_000, m + 121_000)
        Tasks.add(app, "Stretch")
        start()
        idleUntil { ongoing()?.text() == "Next: Stretch" }
        assertEquals("2 min today · stage 0", ongoing()!!.extras.getString(Notification.EXTRA_TITLE))
        val done = ongoing()!!.actions.single()
        assertEquals("Done", done.title)
        done.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Tasks.load(app).single().done)
    }

    @Test fun bootStartsTheServiceOnlyWhileMonitoringAndItStopsWhenTurnedOff() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        monitor(100)
        BootReceiver().onReceive(app, boot)
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = start()
        idleUntil { ongoing()?.extras?.getString(Notification.EXTRA_TITLE) == "0 min today · stage 0" }
        assertFalse(shadowOf(service).isStoppedBySelf)
        Prefs.setMonitoring(app, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun thresholdsFollowTheStagesThenRepeatEveryInterval() {
        val s = Settings.defaults()
        assertEquals(listOf(0, 1, 3, 3), listOf(0L, 30, 100, 100_000).map { s.reached(it * 60_000) })
        assertFalse(s.hasNext(3))
        val r = s.copy(repeatEnabled = true, repeatMin = 30)
        assertEquals(listOf(90, 120, 150), (2..4).map(r::thresholdMin))
        assertTrue(r.hasNext(4))
        assertEquals(4, r.reached(120 * 60_000L))
        assertEquals(500, r.reached(Long.MAX_VALUE))
        assertEquals(s.stages[2], r.stage(7))
    }

    @Test fun dayRollOverZeroesTheLevelOnlyOnANewDay() {
        Prefs.rollDay(app)
        Prefs.setLevel(app, 3)
        Prefs.rollDay(app)
        assertEquals(3, Prefs.level(app))
        app.getSharedPreferences("grind_state", 0).edit().putString("day", "20000101").commit()
        Prefs.rollDay(app)
        assertEquals(0, Prefs.level(app))
    }
}
