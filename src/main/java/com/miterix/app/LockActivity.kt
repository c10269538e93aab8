/*
 * Shows a full-screen blocking popup built from the stored settings, with the user's lock message
 * or the default text and a randomly picked media file that still exists on disk. In preview mode
 * it also plays a random existing audio clip along with the text. The popup's callback decides the
 * outcome: outside preview, a rejected popup sends the user home through the accessibility
 * service. Back presses go to the popup, and onDestroy stops any sound.
 */
package com.miterix.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import java.io.File

class LockActivity : ComponentActivity() {

    private var popup: PopupView? = null
    /**
     * Read from the launching intent on each access; a missing extra means false, which is a real
     * block.
     */
    private val preview get() = intent.getBooleanExtra("preview", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        val settings = Store.load(this)
        // The user's own lock message wins over the default block text.
        val userMsg = Prefs.lockMessage(this)
        val text = if (userMsg.isNotEmpty()) userMsg else settings.blockText
        // Entries whose files were removed are dropped, and if none remain media is null.
        val media = settings.blockMedia.filter { File(it).exists() }.randomOrNull()
        if (preview) {
            val audio = settings.blockAudios.filter { Media.exists(it) }.randomOrNull()
            Sound.play(this, audio, text)
        }
        val p = PopupView(
            ctx = this,
            s = settings,
            title = text,
            mediaPath = media,
            buttonLabel = "Back to home",
            delaySec = settings.dismissDelay,
            showLockTimer = !preview,
        ) { lockEnded ->
            if (!preview && !lockEnded) GrindAccessibilityService.goHome(this)
            // The activity closes on every outcome, lock ended or not, in preview or not.
            finish()
        }
        popup = p
        setContentView(p)
        // An enabled callback consumes back presses, so leaving always goes through the popup's
        // own action; popup is already assigned at this point.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { popup?.requestAction() }
        })
    }

    /**
     * Runs on every destroy, whether or not preview audio was started.
     */
    override fun onDestroy() { Sound.stop(); super.onDestroy() }
}
