/*
 * Plays a clip through MediaPlayer, from a bundled asset or a file path, and falls back to
 * text-to-speech when the clip is absent or fails to start. If speech is not ready, it falls back
 * to a timed delay. A generation counter ties each completion callback to the play call that
 * created it. Since stop increments it, late callbacks from an older clip or utterance are
 * dropped, and only the latest play clears playingId and runs its onDone. The TextToSpeech engine
 * is created lazily on the first play.
 */
package com.miterix.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Audio from the designed file when present; TTS fallback otherwise. */
object Sound {
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var mp: MediaPlayer? = null
    private val h = Handler(Looper.getMainLooper())
    /**
     * Incremented by every stop; play captures it so finish can tell whether its call is still
     * current.
     */
    private var gen = 0

    /** Id of the clip currently playing. */
    var playingId by mutableStateOf<String?>(null)

    private fun init(c: Context) {
        if (tts != null) return
        // Initialisation is asynchronous, so until this callback reports SUCCESS, speak uses the
        // delayed fallback instead of speaking.
        tts = TextToSpeech(c.applicationContext) { st ->
            ttsReady = st == TextToSpeech.SUCCESS
            if (ttsReady) tts?.language = Locale.getDefault()
        }
    }

    fun stop() {
        gen++
        playingId = null
        mp?.let { e -> runCatching { e.stop() }; e.release() }
        mp = null
        tts?.stop()
    }

    /** Plays [ref] (file path or "asset:name"); if missing/broken, speaks [fallbackText]. */
    fun play(c: Context, ref: String?, fallbackText: String, id: String? = null, onDone: () -> Unit = {}) {
        init(c)
        stop()
        val g = gen
        playingId = id
        // Posting to the main looper keeps the playingId writes and onDone on one thread,
        // whichever player or speech thread finishes.
        val finish: () -> Unit = { h.post { if (g == gen) { playingId = null; onDone() } } }
        val ok = try {
            // error throws IllegalStateException, caught below, so a null or missing ref goes
            // straight to speech.
            if (ref == null || !Media.exists(ref)) error("no audio")
            MediaPlayer().apply {
                mp = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                if (ref.startsWith("asset:")) {
                    c.assets.openFd("audio/" + ref.removePrefix("asset:")).use { fd ->
                        setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    }
                } else {
                    setDataSource(ref)
                }
                // A newer play may already own mp, so the field is cleared only if it still points
                // to this player.
                setOnCompletionListener { it.release(); if (mp === it) mp = null; finish() }
                // Returning true marks the error handled, so no completion callback follows and
                // finish runs once from here.
                setOnErrorListener { p, _, _ -> p.release(); if (mp === p) mp = null; finish(); true }
                prepare()
                start()
            }
            true
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            // Releases a player left half-built when setDataSource, prepare or start threw.
            mp?.release(); mp = null
            speak(fallbackText, finish)
        }
    }

    private fun speak(text: String, done: () -> Unit) {
        // With no engine or nothing to say, done still fires after 2500 ms, so callers always get
        // onDone.
        if (!ttsReady || text.isBlank()) { h.postDelayed({ done() }, 2500); return }
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) = done()
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) = done()
        })
        // QUEUE_FLUSH drops any speech still queued from an earlier call.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "grind")
    }
}
