package com.miterix.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MorningTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = fresh()

    private fun gate(preview: Boolean) =
        ActivityScenario.launch<MorningActivity>(Intent(app, MorningActivity::class.java).putExtra("preview", preview))
    private fun add(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("Add").performClick()
    }
    /** TaskRow's icons, in screen order. */
    private fun icon(i: Int) = rule.onAllNodes(SemanticsMatcher("icon") { n ->
        SemanticsProperties.Text !in n.config && SemanticsProperties.ToggleableState !in n.config && SemanticsActions.OnClick in n.config
    })[i].performScrollTo().performClick()

    @Test fun startMyDayNeedsTheMinimumThenMarksTheGateDoneAndGoesHome() {
        Store.save(app, Settings.defaults().copy(minTasks = 2))
        app.getSharedPreferences("grind_tasks", 0).edit().putString("t", """[{"id":1,"t":"Old","d":"20000101"}]""").commit()
        gate(preview = false)
        rule.onNodeWithText("Unfinished from before").assertExists()
        add("   ")
        assertEquals(1, Tasks.load(app).size)
        add("Run")
        rule.onNodeWithText("Plan at least 2 tasks").assertIsNotEnabled()
        icon(0)
        assertEquals(listOf(Prefs.today()), Tasks.load(app).map { it.day }.distinct())
        icon(2)
        assertTrue(Tasks.load(app).single { it.text == "Run" }.star)
        startedActivities()
        rule.onNodeWithText("Start my day").assertIsEnabled().performClick()
        assertEquals(Prefs.today(), Prefs.gateDoneDay(app))
        assertEquals(setOf(Intent.CATEGORY_HOME), startedActivities().single().categories)
    }

    @Test fun previewOnlyCloses() {
        Store.save(app, Settings.defaults().copy(minTasks = 0))
        val scenario = gate(preview = true)
        startedActivities()
        rule.onNodeWithText("Start my day").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertEquals("", Prefs.gateDoneDay(app))
        assertTrue(startedActivities().isEmpty())
    }

    @Test fun gateIsDueFromItsTimeUntilDoneToday() {
        val now = Calendar.getInstance()
        fun due(minute: Int, on: Boolean = true): Boolean {
            Store.save(app, Settings.defaults().copy(gateEnabled = on, gateHour = now.get(Calendar.HOUR_OF_DAY), gateMinute = minute))
            return Gate.due(app)
        }
        val m = now.get(Calendar.MINUTE)
        assertFalse(due(m + 1))
        assertTrue(due(m))
        assertFalse(due(m, on = false))
        Prefs.setGateDone(app)
        assertFalse(due(m))
    }
}
