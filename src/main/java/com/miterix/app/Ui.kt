/*
 * Shared Compose building blocks for the app's screens: section cards, toggle and slider rows,
 * buttons, text field colors, media and audio pickers, thumbnails, an audio preview row, an
 * installed-app picker dialog, the theme and a task row. GrindTheme supplies an accent color
 * through LocalAccent, and every control reads LocalAccent.current at composition time, so
 * controls outside GrindTheme fall back to white. The pickers return a launch lambda; the system
 * picker's result URI goes to onAudioPicked or onMediaPicked in a coroutine, which calls onPick.
 * Audio and thumbnail rows look up files through Media and playback state through Sound.
 */
package com.miterix.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Drawable icon rendered with the given tint.
@Composable
fun GIcon(res: Int, tint: Color = Color.White, size: Dp = 22.dp, modifier: Modifier = Modifier) =
    Icon(painterResource(res), null, modifier.size(size), tint = tint)

/* ---------- shared UI ---------- */

@Composable fun Section(title: String, sub: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // Rounded card with a bold title, an optional muted subtitle and the caller's content; the
    // title block and each content child are spaced 10dp apart because content runs inside this
    // Column's scope.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(G.card).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column {
            Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // A null sub leaves out the subtitle line entirely rather than showing an empty one.
            sub?.let { Text(it, color = G.muted, fontSize = 12.sp) }
        }
        content()
    }
}

/**
 * Title and subtitle on the left take all spare width through weight(1f), which pins the switch to
 * the right edge.
 */
@Composable fun ToggleRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val accent = LocalAccent.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp)
            Text(sub, color = G.muted, fontSize = 12.sp)
        }
        // The switch is fully controlled: it only changes position if onChange updates the state
        // that the caller passes back in as checked.
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = accent))
    }
}

/**
 * Integer slider with its current value and suffix shown in the accent color to the right of the
 * label.
 */
@Composable fun LabeledSlider(label: String, value: Int, lo: Int, hi: Int, step: Int, suffix: String, onChange: (Int) -> Unit) {
    // Widens the range to at least one step so the Slider never gets an empty range; with lo=5,
    // hi=5, step=5, hi2 becomes 10.
    val hi2 = maxOf(hi, lo + step)
    val accent = LocalAccent.current
    Column {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Text("$value$suffix", color = accent, fontWeight = FontWeight.Bold)
        }
        // The thumb position is clamped to lo..hi2, but the label above still shows the raw value.
        // onValueChange snaps to the nearest multiple of step counted from zero, not from lo:
        // lo=0, step=5, drag to 7.4 gives round(1.48)=1, so 5 is reported. steps counts the tick
        // stops between the two ends: lo=0, hi=60, step=5 gives 60/5-1=11.
        Slider(value = value.coerceIn(lo, hi2).toFloat(),
            onValueChange = { onChange(Math.round(it / step) * step) },
            valueRange = lo.toFloat()..hi2.toFloat(), steps = ((hi2 - lo) / step - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent))
    }
}

/**
 * Filled button in the current accent color with 16dp rounded corners; enabled is passed straight
 * to Button.
 */
@Composable fun AccentButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val accent = LocalAccent.current
    Button(onClick, modifier, enabled, shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text(text, fontWeight = FontWeight.SemiBold) }
}
/**
 * Outlined companion to AccentButton with the same corner shape and white text, used for secondary
 * actions such as Cancel.
 */
@Composable fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick, modifier, shape = RoundedCornerShape(16.dp)) { Text(text, color = Color.White) }
}

/**
 * Must be called during composition, because the focused border and label colors follow the live
 * accent.
 */
@Composable fun fieldColors(): TextFieldColors {
    val accent = LocalAccent.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedBorderColor = accent, unfocusedBorderColor = Color(0xFF33333F), focusedLabelColor = accent)
}

/** Audio file picker; returns an action that opens the document picker for audio files. */
@Composable fun rememberAudioPicker(onPick: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // OpenDocument yields null when the user backs out, so onAudioPicked only runs for a real
    // pick. It runs in the composition's coroutine scope, so it is cancelled if this composable
    // leaves the composition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { onAudioPicked(onPick, ctx, uri) }
    }
    // Keyed on the launcher so callers get the same lambda across recompositions instead of a new
    // one each time.
    return remember(launcher) { { launcher.launch(arrayOf("audio/*")) } }
}

/** Copies the picked content with Media.import off the main thread, then hands its path to onPick. */
private suspend fun onAudioPicked(onPick: (String) -> Unit, ctx: Context, uri: Uri) {
    withContext(Dispatchers.IO) { Media.import(ctx, uri) }?.let(onPick)
}

private suspend fun onMediaPicked(onPick: (String) -> Unit, ctx: Context, uri: Uri) = onAudioPicked(onPick, ctx, uri)

/**
 * Same pattern as rememberAudioPicker, but uses the system photo picker limited to images and
 * videos and hands the result to onMediaPicked.
 */
@Composable fun rememberMediaPicker(onPick: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { onMediaPicked(onPick, ctx, uri) }
    }
    return remember(launcher) {
        { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }
    }
}

/** Thumbnail tile for a media file with a remove button; videos show a play badge. */
@Composable fun Thumb(path: String, onRemove: () -> Unit) {
    // Starts as null and decodes on the IO dispatcher, restarting whenever path changes; until
    // decoding finishes, only the tile background shows.
    val bmp by produceState<ImageBitmap?>(null, path) { value = withContext(Dispatchers.IO) { loadThumbnail(path) } }
    Box(Modifier.size(88.dp).clip(RoundedCornerShape(18.dp)).background(G.card2)) {
        bmp?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        // The play badge comes only from Media.isVideo, so it is drawn even when no thumbnail
        // could be decoded.
        if (Media.isVideo(path)) GIcon(Ic.Play, Color.White, 28.dp, Modifier.align(Alignment.Center))
        // A 24dp dark circular remove button in the top-end corner, drawn after the image so it
        // stays on top.
        Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp)
            .clip(CircleShape).background(Color(0xAA000000)).clickable(onClick = onRemove),
            contentAlignment = Alignment.Center) { GIcon(Ic.Close, Color.White, 14.dp) }
    }
}

/**
 * Audio row with a play/stop button.
 * `ref` is a stored Media name (null → plays the TTS text). `key` makes the play button flip
 * to stop while this clip is sounding and to play otherwise.
 */
@Composable fun AudioRow(ref: String?, onPick: (() -> Unit)?, onClear: (() -> Unit)?, fallback: String) {
    val ctx = LocalContext.current
    val accent = LocalAccent.current
    // Rows without a stored file are identified by their spoken text, so fallback "Stand up" gives
    // key "tts:Stand up", and two such rows with the same text share one playing state.
    val key = ref ?: "tts:$fallback"
    // The play and stop icon and the tap action are chosen from whether Sound's current id equals
    // this row's key.
    val playing = Sound.playingId == key
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(G.card2).padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        GIcon(Ic.Audio, G.muted, 20.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(if (ref == null) "No audio (text is spoken)" else Media.name(ref),
                color = Color.White, fontSize = 14.sp, maxLines = 1)
            // A stored ref whose file no longer exists still shows its name, plus a red warning.
            if (ref != null && !Media.exists(ref)) Text("file missing", color = G.bad, fontSize = 11.sp)
        }
        // The play control, always visible — tap to hear it, again to stop.
        IconButton(onClick = { if (playing) Sound.stop() else Sound.play(ctx, ref, fallback, key) }) {
            GIcon(if (playing) Ic.Stop else Ic.Play, accent, 24.dp)
        }
        // The Pick or Change button is only shown when the caller supplies onPick.
        onPick?.let { TextButton(onClick = it) { Text(if (ref == null) "Pick" else "Change", color = accent) } }
        // Stops this clip first, so it does not keep sounding after its ref is cleared; the clear
        // button needs both a ref and an onClear callback.
        if (ref != null && onClear != null) IconButton(onClick = { if (playing) Sound.stop(); onClear() }) {
            GIcon(Ic.Close, G.muted)
        }
    }
}

/** Searchable multi-select dialog of installed apps. */
@Composable fun AppPickerDialog(title: String, selected: Set<String>, onDone: (Set<String>) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val accent = LocalAccent.current
    // No keys are given, so the app list loads once per dialog on the IO dispatcher and stays
    // empty until installedApps returns.
    val apps by produceState(emptyList<AppItem>()) { value = withContext(Dispatchers.IO) { installedApps(ctx) } }
    // The selection is copied from selected only when the dialog first composes. Edits stay local
    // until Save passes them to onDone; Cancel or dismiss discards them.
    var picked by remember { mutableStateOf(selected) }
    var q by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = G.bg) {
            Column(Modifier.statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
                Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("${picked.size} selected", color = G.muted, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = q, onValueChange = { q = it }, label = { Text("Search") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(16.dp),
                    colors = fieldColors())
                LazyColumn(Modifier.weight(1f).padding(top = 8.dp)) {
                    // Re-filtered on every recomposition by a case-insensitive label match; an
                    // empty query matches every app, because contains("") is true.
                    val list = apps.filter { it.label.contains(q, ignoreCase = true) }
                    // Keyed by package name, so rows keep their identity, and their remembered
                    // icons, while the filter changes.
                    items(list, key = { it.pkg }) { a ->
                        Row(Modifier.fillMaxWidth().clickable { picked = if (a.pkg in picked) picked - a.pkg else picked + a.pkg }
                            .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The icon bitmap is converted once per package and reused across
                            // recompositions of this row.
                            Image(bitmap = remember(a.pkg) {
                                    ctx.packageManager.getApplicationIcon(a.pkg).toBitmap().asImageBitmap()
                                }, contentDescription = null,
                                modifier = Modifier.size(34.dp))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(a.label, color = Color.White, fontSize = 14.sp)
                                Text(a.pkg, color = G.muted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Checkbox(a.pkg in picked, { picked = if (a.pkg in picked) picked - a.pkg else picked + a.pkg },
                                colors = CheckboxDefaults.colors(checkedColor = accent))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton("Cancel", Modifier.weight(1f), onDismiss)
                    // Save only reports the set; closing the dialog is left to the caller's
                    // onDone.
                    AccentButton("Save", Modifier.weight(1f)) { onDone(picked) }
                }
            }
        }
    }
}

/* ---------- theme ---------- */

/** Live accent for every control; provided by GrindTheme. */
val LocalAccent: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.White }

/**
 * Provides the accent to LocalAccent and builds a dark Material scheme whose primary is the
 * accent, over the app's background and card colors.
 */
@Composable
fun GrindTheme(accent: Color, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAccent provides accent) {
        // Dark scheme tinted with the accent
        MaterialTheme(
            colorScheme = darkColorScheme(primary = accent, background = G.bg, surface = G.card),
            content = content)
    }
}

/** Task row: checkbox (toggle), title, optional action icons and delete. */
@Composable
fun TaskRow(t: Task, onToggle: () -> Unit, onDelete: () -> Unit,
            onStar: (() -> Unit)? = null, onFocus: (() -> Unit)? = null, onToday: (() -> Unit)? = null) {
    val accent = LocalAccent.current
    // Done tasks show muted, struck-through text. Optional action icons appear only when their
    // callback is given, always in the order today, star, focus, followed by the delete icon,
    // which is always present.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(G.card2).padding(end = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = t.done, onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(checkedColor = accent))
        Text(t.text, color = if (t.done) G.muted else Color.White, fontSize = 15.sp,
            modifier = Modifier.weight(1f),
            textDecoration = if (t.done) TextDecoration.LineThrough else null)
        if (onToday != null) ActionIcon(Ic.Arrow, accent, onToday)
        // A starred task shows a filled star in the warn color; otherwise an outlined star in
        // muted gray.
        if (onStar != null) ActionIcon(if (t.star) Ic.Star else Ic.StarOutline, if (t.star) G.warn else G.muted, onStar)
        if (onFocus != null) ActionIcon(Ic.Timer, accent, onFocus)
        ActionIcon(Ic.Close, G.bad, onDelete)
    }
}

/**
 * Wraps a 20dp icon in a 40dp clickable box, so the tap target is larger than the glyph.
 */
@Composable private fun ActionIcon(res: Int, tint: Color, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        GIcon(res, tint, 20.dp)
    }
}
