/*
 * Builds a full-screen blocking overlay. The back is filled by a looping video, a center-cropped
 * image or an accent-tinted gradient, under a dimming gradient and a bottom column holding a lock
 * icon, title, optional countdown and action button. Once attached to a window, it runs a ticker
 * every 500 ms that refreshes the button and countdown until the overlay is finished. The finished
 * flag ensures onAction fires at most once: with false when the button or back key is used after
 * delaySec, or with true when the stored lock end time passes. Detaching stops the ticker and
 * video playback.
 */
package com.miterix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

/**
 * Full-screen blocker with an image or video background, an optional lock countdown
 * and an action button that only becomes usable after a delay.
 */
class PopupView(
    ctx: Context,
    private val s: Settings,
    title: String,
    mediaPath: String?,
    private val buttonLabel: String,
    private val delaySec: Int,
    private val showLockTimer: Boolean,
    private val onAction: (lockEnded: Boolean) -> Unit,
) : FrameLayout(ctx) {

    private val MP = ViewGroup.LayoutParams.MATCH_PARENT
    private val WC = ViewGroup.LayoutParams.WRAP_CONTENT
    private val accent = s.accent.toInt()
    private val shownAt = System.currentTimeMillis()
    private val timerTv = TextView(ctx)
    private val btn = Button(ctx)
    private val btnBg = GradientDrawable()
    private var video: VideoView? = null
    /**
     * Set once onAction has been called; after that, requestAction ignores input and the ticker
     * stops rescheduling itself.
     */
    private var finished = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)

        // background
        if (mediaPath != null && Media.isVideo(mediaPath)) {
            val vv = VideoView(ctx)
            vv.setVideoPath(mediaPath)
            // Playback starts only after preparation, and looping and muting must be set on the
            // prepared MediaPlayer, so both live in this listener.
            vv.setOnPreparedListener {
                it.isLooping = true
                if (s.muteVideo) it.setVolume(0f, 0f)
                vv.start()
            }
            addView(vv, LayoutParams(MP, MP, Gravity.CENTER))
            video = vv
        } else {
            // A null result from Media.bitmap, like a null path, falls through to the gradient
            // background.
            val bmp = mediaPath?.let { Media.bitmap(it, 1600) }
            if (bmp != null) {
                val iv = ImageView(ctx)
                iv.setImageBitmap(bmp)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                addView(iv, LayoutParams(MP, MP))
            } else {
                // Masking with 0x00FFFFFF keeps only the accent's RGB bits, and OR-ing in a fixed
                // alpha replaces its own alpha for the top colour.
                setBackground(GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x8C000000.toInt() or (accent and 0x00FFFFFF), 0xFF0A0A0F.toInt())))
            }
        }
        // dim overlay for legibility
        val dim = View(ctx)
        dim.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x66000000, 0x00000000, 0xEE000000.toInt()))
        addView(dim, LayoutParams(MP, MP))

        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(28), dp(28), dp(56))
        }
        val lock = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_lock)
            setColorFilter(Color.WHITE)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        col.addView(lock, LinearLayout.LayoutParams(dp(44), dp(44)))

        val titleTv = TextView(ctx).apply {
            text = title
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.1f)
        }
        col.addView(titleTv, LinearLayout.LayoutParams(MP, WC).apply { topMargin = dp(12) })

        timerTv.setTextColor(accent)
        timerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        timerTv.gravity = Gravity.CENTER
        timerTv.visibility = if (showLockTimer) VISIBLE else GONE
        col.addView(timerTv, LinearLayout.LayoutParams(MP, WC).apply { topMargin = dp(8) })

        btnBg.cornerRadius = dp(18).toFloat()
        btn.isAllCaps = false
        btn.setTextColor(Color.WHITE)
        btn.stateListAnimator = null
        btn.background = btnBg
        btn.typeface = Typeface.DEFAULT_BOLD
        btn.setOnClickListener { requestAction() }
        col.addView(btn, LinearLayout.LayoutParams(MP, dp(54)).apply { topMargin = dp(20) })

        // Added last so the column draws above the background and dim layer, anchored to the
        // bottom edge.
        addView(col, LayoutParams(MP, WC, Gravity.BOTTOM))
    }

    /**
     * Converts dp to pixels by screen density, truncating; at density 2.75, 28 dp gives 77 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Whole seconds still to wait; with delaySec 10 and 3.7 s elapsed, integer division gives 3,
     * so 7 is returned, never less than 0.
     */
    private fun waitLeft(): Long {
        val e = (System.currentTimeMillis() - shownAt) / 1000
        return (delaySec - e).coerceAtLeast(0)
    }

    /** Runs the action once, and only after the wait is over; used by the button and the back key. */
    fun requestAction() {
        if (finished) return
        if (waitLeft() > 0) return
        finished = true
        onAction(false)
    }

    private val ticker = object : Runnable {
        override fun run() {
            if (finished) return
            // When the stored lock end passes, the overlay finishes with onAction(true) without
            // waiting for delaySec; a lockUntil of 0 or in the past ends it on the first tick.
            if (showLockTimer) {
                val left = (Prefs.lockUntil(context) - System.currentTimeMillis()).coerceAtLeast(0)
                // Shows minutes and zero-padded seconds, so 125000 ms left reads 2:05.
                timerTv.text = String.format(
                    "Locked for %d:%02d",
                    left / 60000,
                    (left / 1000) % 60
                )
                if (left <= 0) {
                    finished = true
                    onAction(true)
                    return
                }
            }
            val wl = waitLeft()
            // The button stays disabled and grey with a seconds countdown until waitLeft reaches
            // zero.
            btn.isEnabled = (wl == 0L)
            btn.text = if (wl > 0) "Think about it... ${wl}s" else buttonLabel
            btnBg.setColor(if (wl == 0L) accent else 0xFF444455.toInt())
            // Reschedules itself every 500 ms until finished or until detach removes the pending
            // post.
            postDelayed(this, 500)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Focus lets this view receive the back key in dispatchKeyEvent.
        requestFocus()
        post(ticker)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        video?.stopPlayback()
        super.onDetachedFromWindow()
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Back is consumed on both down and up, so it never reaches the window below; only the up
        // event tries the action, so one press counts once.
        if (event.keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (event.action == android.view.KeyEvent.ACTION_UP) {
                requestAction()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
