package com.miterix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StateTest {
    @Before fun setUp() = fresh()

    @Test fun storeRoundTripsAndFallsBackOnPartialOrBrokenJson() {
        val s = Settings.defaults().copy(stages = listOf(Stage(5, "a", null, 0)), tracked = setOf("x"),
            gateAudio = "/g.mp3", accent = Config.ACCENTS[2], repeatEnabled = true, blockMedia = listOf("/m.jpg"))
        Store.save(app, s)
        fresh()
        assertEquals(s, Store.load(app))
        fun stored(json: String): Settings {
            app.getSharedPreferences("grind", 0).edit().putString("settings", json).commit()
            fresh()
            return Store.load(app)
        }
        assertEquals(Settings.defaults().copy(stages = listOf(Stage(5, "", null, 10)), repeatMin = 5),
            stored("""{"stages":[{"m":5}],"repeat":2}"""))
        assertEquals(Settings.defaults(), stored("{"))
        assertEquals(Settings.defaults(), stored("""{"stages":[{"t":"no minutes"}]}"""))
    }

    @Test fun topTaskIsAStarredOneElseTheOldestOpenOneDueAndOldDoneTasksArePruned() {
        fun ago(d: Int) = SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -d) }.time)
        app.getSharedPreferences("grind_tasks", 0).edit().putString("t", """[
            {"id":1,"t":"old done","d":"${ago(20)}","x":true,"dd":"${ago(15)}"},
            {"id":2,"t":"recent done","d":"${ago(20)}","x":true,"dd":"${ago(13)}"},
            {"id":3,"t":"later","d":"99991231"}, {"id":4,"t":"b","d":"${ago(1)}"}, {"id":5,"t":"c","d":"${ago(0)}"}]""").commit()
        assertEquals("b", Tasks.top(app)?.text)
        Tasks.star(app, 5)
        assertEquals("c", Tasks.top(app)?.text)
        assertEquals(listOf(2L, 3, 4, 5), Tasks.load(app).map { it.id })
        Tasks.star(app, 5)
        assertEquals("b", Tasks.top(app)?.text)
    }

    @Test fun focusStopDropsOnlyItsOwnLock() {
        Focus.start(app, 25, "")
        assertEquals("Focus mode", Prefs.lockMessage(app))
        assertEquals(Prefs.focusEnd(app), Prefs.lockUntil(app))
        Focus.stop(app)
        assertEquals(0L, Prefs.lockUntil(app))
        Focus.start(app, 25, "Essay")
        val longer = Prefs.focusEnd(app) + 60_000
        Prefs.setLockUntil(app, longer)
        Focus.stop(app)
        assertEquals(listOf(longer, 0L), listOf(Prefs.lockUntil(app), Prefs.focusEnd(app)))
        assertEquals("", Prefs.lockMessage(app))
    }
}
