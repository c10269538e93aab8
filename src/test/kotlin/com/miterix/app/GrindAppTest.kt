package com.miterix.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS
import android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GrindAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() = fresh()

    private fun launch(tab: String = "Home") {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        startedActivities()
        if (tab != "Home") rule.onNodeWithText(tab).performClick()
    }

    private fun text(s: String) = rule.onNodeWithText(s)
    private fun click(s: String) = text(s).performScrollTo().performClick()
    private fun toggle(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()
    private fun field(i: Int, v: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)
    private fun slide(i: Int, v: Int) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(v.toFloat()) }
    /** The clickable icons without a word (TaskRow's, AudioRow's and Thumb's), in screen order. */
    private fun icon(i: Int) = rule.onAllNodes(SemanticsMatcher("icon") { n ->
        listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.ToggleableState,
            SemanticsActions.SetText).none { it in n.config } && SemanticsActions.OnClick in n.config
    })[i].performScrollTo().performClick()

    /** Answers the system picker that the screen just opened with a file holding [bytes]. */
    private fun pick(bytes: String) {
        val uri = Uri.parse("content://picker/" + bytes.hashCode())
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.byteInputStream())
        scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(5000) { cond() }

    @Test fun monitoringSwitchStartsAndStopsTheService() {
        launch()
        toggle(0)
        assertTrue(Prefs.monitoring(app))
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        toggle(0)
        assertFalse(Prefs.monitoring(app))
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun setUpShowsAccessibilityOffAndOpensBothSettingsPages() {
        launch()
        text("Off").assertExists()
        rule.onAllNodesWithText("Open settings")[0].performClick()
        rule.onAllNodesWithText("Open settings")[1].performScrollTo().performClick()
        assertEquals(listOf(ACTION_USAGE_ACCESS_SETTINGS, ACTION_ACCESSIBILITY_SETTINGS), startedActivities().map { it.action })
    }

    @Test fun todayListsTrackedMinutesLargestFirstWithStageAndHistory() {
        Store.save(app, Settings.defaults().copy(stages = listOf(1, 3, 10).map { Stage(it, "s$it", null, 0) }))
        val m = midnight()
        used("com.android.chrome", m + 1_000, m + 61_000)
        used("com.google.android.youtube", m + 70_000, m + 190_000)
        used("org.untracked", m + 1_000, m + 181_000)
        launch()
        waitFor { rule.onAllNodesWithText("3 min in tracked apps").fetchSemanticsNodes().isNotEmpty() }
        text("Stage 2 reached").assertExists()
        text("Next stage at 10 min").assertExists()
        val top = { s: String -> text(s).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("YouTube") < top("Chrome"))
        text("2 min").assertExists()
        waitFor { rule.onAllNodesWithText("3 min").fetchSemanticsNodes().size == 1 }
    }

    @Test fun runningLockShowsItsMessageAndTimeLeft() {
        Prefs.setLockUntil(app, System.currentTimeMillis() + 300_000)
        Prefs.setLockMessage(app, "Enough for now")
        launch()
        text("Enough for now").assertExists()
        rule.onNodeWithText("left", substring = true).assertExists()
    }

    @Test fun focusStartsWithItsLabelAndStops() {
        launch()
        rule.onNodeWithText("What are you focusing on?").performScrollTo().performTextInput("Essay")
        click("Start 25 min focus")
        assertEquals("Essay", Prefs.focusLabel(app))
        assertTrue(Prefs.focusEnd(app) > System.currentTimeMillis())
        click("Stop focus")
        assertEquals(0L, Prefs.focusEnd(app))
    }

    @Test fun strictFocusOffersNoStop() {
        Store.save(app, Settings.defaults().copy(focusStrict = true))
        launch()
        click("Start 25 min focus")
        text("Stop focus").assertDoesNotExist()
    }

    @Test fun focusSessionThatRunsOutCountsOnce() {
        Prefs.setFocusEnd(app, System.currentTimeMillis() + 300)
        launch()
        text("0 sessions today").assertExists()
        Thread.sleep(400)
        rule.mainClock.advanceTimeBy(3000)
        text("1 sessions today").assertExists()
        assertEquals(0L, Prefs.focusEnd(app))
    }

    @Test fun topTaskShowsAndDueGateOpens() {
        Tasks.add(app, "Write report")
        Store.save(app, Settings.defaults().copy(gateHour = 0, gateMinute = 0))
        launch()
        text("Write report").assertExists()
        click("Plan my day")
        assertEquals(MorningActivity::class.java.name, startedActivities().single().component!!.className)
    }

    @Test fun tasksAddIgnoringBlankTickAndDelete() {
        launch("Tasks")
        field(0, "   ")
        rule.onNodeWithContentDescription("Add task").performClick()
        assertTrue(Tasks.load(app).isEmpty())
        field(0, " Read ")
        rule.onNodeWithContentDescription("Add task").performClick()
        assertEquals("Read", Tasks.load(app).single().text)
        toggle(0)
        assertTrue(Tasks.load(app).single().done)
        icon(2)
        assertTrue(Tasks.load(app).isEmpty())
    }

    @Test fun tasksMoveEarlierToTodayStarAndFocus() {
        app.getSharedPreferences("grind_tasks", 0).edit().putString("t", """[{"id":1,"t":"Old","d":"20000101"}]""").commit()
        Tasks.add(app, "New")
        launch("Tasks")
        text("Unfinished from before").assertExists()
        icon(0)
        assertEquals(Prefs.today(), Tasks.load(app).first { it.text == "Old" }.day)
        icon(3)
        assertTrue(Tasks.load(app).first { it.text == "New" }.star)
        icon(1)
        assertEquals("New", Prefs.focusLabel(app))
    }

    @Test fun stagesAreEditedAddedRemovedWithRepeatAndNudge() {
        launch("Stages")
        field(0, "Stand up")
        slide(0, 45)
        slide(1, 20)
        rule.onAllNodesWithText("Change")[0].performScrollTo().performClick()
        pick("clip")
        waitFor { Store.load(app).stages[0].audio?.startsWith("/") == true }
        assertEquals("clip", File(Store.load(app).stages[0].audio!!).readText())
        icon(1)
        click("Add stage")
        click("Remove stage 2")
        toggle(0)
        slide(6, 15)
        toggle(1)
        slide(7, 21)
        val s = Store.load(app)
        assertEquals(Stage(45, "Stand up", null, 20), s.stages[0])
        assertEquals(listOf(45, 90, 120), s.stages.map { it.minutes })
        assertEquals(listOf(true, 15, false, 21), listOf(s.repeatEnabled, s.repeatMin, s.nudgeEnabled, s.nudgeHour))
    }

    @Test fun lockAndGateSettingsAreKeptAcrossARestartAndPreview() {
        launch("Lock")
        field(0, "Not today.")
        (0..4).forEach(::toggle)
        listOf(10, 20, 50, 7, 30, 3).forEachIndexed(::slide)
        field(1, "Plan it.")
        click("Preview lock screen")
        click("Preview morning gate")
        assertEquals(listOf(LockActivity::class.java.name, MorningActivity::class.java.name),
            startedActivities().map { assertTrue(it.getBooleanExtra("preview", false)); it.component!!.className })
        fresh()
        assertEquals(Settings.defaults().copy(blockText = "Not today.", showPopup = false, muteVideo = false,
            protectSettings = false, focusStrict = true, gateEnabled = false, dismissDelay = 10, audioCooldown = 20,
            focusMin = 50, gateHour = 7, gateMinute = 30, minTasks = 3, gateText = "Plan it."), Store.load(app))
    }

    @Test fun blockSoundsAndMediaAreAddedAndRemovedWithTheirFiles() {
        launch("Lock")
        click("Add sound")
        pick("sound")
        waitFor { Store.load(app).blockAudios.size == 1 }
        click("Add image or video")
        pick("image")
        waitFor { Store.load(app).blockMedia.size == 1 }
        val files = Store.load(app).let { it.blockAudios + it.blockMedia }.map(::File)
        assertTrue(files.all { it.exists() })
        icon(1)
        icon(0)
        assertTrue(Store.load(app).let { it.blockAudios + it.blockMedia }.isEmpty())
        assertTrue(files.none { it.exists() })
    }

    @Test fun accentColourRecoloursTheScreen() {
        launch("Lock")
        rule.onNodeWithContentDescription("Accent 2").performScrollTo().performClick()
        assertEquals(Config.ACCENTS[1], Store.load(app).accent)
        val switch = rule.onAllNodes(isToggleable())[0].performScrollTo().fetchSemanticsNode().boundsInRoot
        var px = 0
        scenario.onActivity {
            val v = it.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }
            px = bmp.getPixel((switch.left + switch.width / 4).toInt(), switch.center.y.toInt())
        }
        assertEquals(Config.ACCENTS[1].toInt(), px)
    }

    @Test fun appPickerSearchesSavesAndCancels() {
        listOf("org.notes" to "Notes", "org.maps" to "Maps").forEach { (pkg, label) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            shadowOf(app.packageManager).setApplicationIcon(pkg, app.getDrawable(Ic.Add))
            val cn = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(cn)
            shadowOf(app.packageManager).addIntentFilterForActivity(cn,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        launch("Apps")
        click("Choose tracked apps")
        field(0, "no")
        waitFor { rule.onAllNodesWithText("Notes").fetchSemanticsNodes().isNotEmpty() }
        text("Maps").assertDoesNotExist()
        click("Notes")
        text("Save").performClick()
        assertEquals(Config.DEFAULT_TRACKED.keys + "org.notes", Store.load(app).tracked)
        click("Choose always allowed")
        waitFor { rule.onAllNodesWithText("Maps").fetchSemanticsNodes().isNotEmpty() }
        click("Maps")
        text("Cancel").performClick()
        assertNull(Store.load(app).allowed.firstOrNull())
    }
}
