/*
 * Shows a full-screen morning planning gate that starts the gate audio on creation and lists
 * earlier unfinished tasks above today's plan. Every task action writes through Tasks and then
 * reloads the whole list into Compose state, so the derived lists and the ready flag are
 * recomputed on the next recomposition. The bottom button is enabled once today's task count
 * reaches the stored minimum. When pressed, it marks the gate done and sends the user home, unless
 * the launching intent carries the preview extra. Back press also calls goHome and closes the
 * screen instead of using the default back behaviour.
 */
package com.miterix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Morning gate screen: clear earlier unfinished tasks, plan today, then start the day
// once at least the configured minimum number of tasks is planned.
class MorningActivity : ComponentActivity() {

    /**
     * A getter rather than a stored value, so it reads whatever intent is current, including one
     * replaced in onNewIntent; it defaults to false when the extra is absent.
     */
    private val preview get() = intent.getBooleanExtra("preview", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent and content draws behind them, which is why the layout below
        // adds status bar and navigation bar padding itself.
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        // The callback is enabled from the start, so it replaces the default back handling for the
        // whole lifetime of the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                GrindAccessibilityService.goHome(this@MorningActivity)
                finish()
            }
        })
        // Settings are loaded here only to start the sound; Screen loads its own copy separately.
        val settings = Store.load(this)
        Sound.play(this, settings.gateAudio, settings.gateText)
        setContent { Screen() }
    }

    /**
     * setIntent makes the preview getter see the newest extras; the composed content itself is not
     * rebuilt here.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }
    /**
     * Sound is stopped before teardown, so playback does not continue after the screen is
     * destroyed.
     */
    override fun onDestroy() { Sound.stop(); super.onDestroy() }

    @Composable
    private fun Screen() {
        // Remembered once per composition, so settings changed while the screen is showing are not
        // picked up.
        val st = remember { Store.load(this) }
        val accent = Color(st.accent)
        // Task days are compared with this value using both == and <, so day values must sort in
        // date order.
        val today = Prefs.today()
        var tasks by remember { mutableStateOf(Tasks.load(this)) }
        // Reloads from storage instead of editing the list in place; assigning the state triggers
        // recomposition.
        fun refresh() { tasks = Tasks.load(this) }
        var input by remember { mutableStateOf("") }
        // Blank input is ignored, and the stored text is trimmed. The field is cleared only after
        // a task is actually added.
        fun add() { if (input.isNotBlank()) { Tasks.add(this, input.trim()); input = ""; refresh() } }

        // Done tasks from earlier days are hidden, and tasks dated after today appear in neither
        // list.
        val unfinished = tasks.filter { !it.done && it.day < today }
        // false sorts before true, so undone tasks come first, with starred ones first inside each
        // group; for example, [done starred, undone, undone starred] becomes [undone starred,
        // undone, done starred].
        val todays = tasks.filter { it.day == today }.sortedWith(compareBy<Task> { it.done }.thenByDescending { it.star })
        // Done tasks count too. With minTasks 3 and 2 tasks, ready is false, and a minTasks of 0
        // makes it true even with no tasks.
        val ready = todays.size >= st.minTasks

        GrindTheme(accent) {
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(accent.copy(alpha = 0.30f), G.bg))
            )) {
                Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
                    // weight(1f) gives the scrolling area the leftover height, keeping the start
                    // button column pinned at the bottom.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        GIcon(Ic.Sun, G.warn, 44.dp)
                        Text(SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date()), color = G.muted)
                        Text(st.gateText, color = Color.White, fontSize = 28.sp,
                            fontWeight = FontWeight.Black, lineHeight = 34.sp)

                        // --- Unfinished queue ---
                        if (unfinished.isNotEmpty()) {
                            // Moving a task to today makes it count toward the ready threshold.
                            Section("Unfinished from before", "Finish it, move it to today, or drop it") {
                                unfinished.forEach { t ->
                                    TaskRow(
                                        t = t,
                                        onToggle = { Tasks.toggle(this@MorningActivity, t.id); refresh() },
                                        onDelete = { Tasks.delete(this@MorningActivity, t.id); refresh() },
                                        onToday = { Tasks.moveToday(this@MorningActivity, t.id); refresh() }
                                    )
                                }
                            }
                        }

                        // --- Today's plan ---
                        Section("Today's plan", "Tap the star on the one thing that matters most") {
                            if (todays.isEmpty()) Text("Nothing yet. Add your first task below.", color = G.muted)
                            todays.forEach { t ->
                                TaskRow(
                                    t = t,
                                    onToggle = { Tasks.toggle(this@MorningActivity, t.id); refresh() },
                                    onDelete = { Tasks.delete(this@MorningActivity, t.id); refresh() },
                                    onStar = { Tasks.star(this@MorningActivity, t.id); refresh() }
                                )
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = input, onValueChange = { input = it },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("What's the win today?") },
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                    keyboardActions = KeyboardActions(onDone = { add() }),
                                    singleLine = true, shape = RoundedCornerShape(16.dp), colors = fieldColors()
                                )
                                Spacer(Modifier.width(8.dp))
                                AccentButton("Add") { add() }
                            }
                        }
                    }

                    // --- Start my day ---
                    Column(Modifier.navigationBarsPadding().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The count is not capped, so it can read, for example, "5 / 3".
                        Text("${todays.size} / ${st.minTasks} tasks planned",
                            color = if (ready) G.good else G.muted, fontSize = 13.sp)
                        // The label is pluralised by minTasks: 1 gives "Plan at least 1 task" and
                        // 2 gives "Plan at least 2 tasks".
                        AccentButton(
                            if (ready) "Start my day" else "Plan at least ${st.minTasks} task${if (st.minTasks == 1) "" else "s"}",
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                            enabled = ready
                        ) {
                            // In preview the gate is not marked done and there is no goHome call;
                            // the screen just closes.
                            if (!preview) {
                                Prefs.setGateDone(this@MorningActivity)
                                GrindAccessibilityService.goHome(this@MorningActivity)
                            }
                            // Runs in both modes, so the button always closes the screen.
                            finish()
                        }
                    }
                }
            }
        }
    }
}
