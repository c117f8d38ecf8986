/*
 * Plays a one-shot wave scene by animating a progress value from its current point to 1 over a
 * full run of 7.6 s and pushing every value into WaveScene.seek. Progress lives in one field that
 * is saved to the bundle, so a recreated activity resumes where it stopped. When motion is off,
 * the scene jumps straight to its final frame instead. The window is kept fullscreen with system
 * bars hidden, and closing fades out only when motion is on.
 */
package app.cylanex

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.animation.LinearInterpolator
import kotlin.math.roundToLong

class WaveEasterEggActivity : Activity() {
    private lateinit var scene: WaveScene
    private var animation: ValueAnimator? = null
    private var progress = 1f

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A fresh launch with motion on starts at 0 and a restored one continues from the saved
        // value; with motion off it starts at 1 so only the last frame shows.
        progress = if (motionEnabled()) state?.getFloat("wave_progress", 0f) ?: 0f else 1f
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        scene = WaveScene(this) { finish() }
        setContentView(scene)
        scene.seek(progress)
        hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        if (progress >= 1f) return
        // Motion can be turned off while paused, for example by power saving, so the remaining run
        // is skipped and the scene snaps to the end.
        if (!motionEnabled()) {
            progress = 1f
            scene.seek(progress)
            return
        }
        animation = ValueAnimator.ofFloat(progress, 1f).apply {
            // Duration scales with the distance left so the speed stays the same: resuming at 0.25
            // gives 0.75 × 7600 = 5700 ms.
            duration = ((1f - progress) * 7600f).roundToLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                scene.seek(progress)
            }
            start()
        }
    }

    override fun onPause() {
        // Cancelling stops the updates but leaves progress at its last value, which onResume picks
        // up again.
        animation?.cancel()
        animation = null
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putFloat("wave_progress", progress)
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars may come back while focus is elsewhere, so they are hidden again whenever focus
        // returns.
        if (hasFocus) hideSystemBars()
    }

    override fun finish() {
        val animate = motionEnabled()
        super.finish()
        // Fade in and out when motion is on; 0 for both means no transition.
        @Suppress("DEPRECATION")
        overridePendingTransition(if (animate) android.R.anim.fade_in else 0, if (animate) android.R.anim.fade_out else 0)
    }

    /**
     * All three must hold: the "motion" preference, which defaults to true, system animators not
     * disabled, and power saving off.
     */
    private fun motionEnabled(): Boolean =
        Prefs.get(this).getBoolean("motion", true) && ValueAnimator.areAnimatorsEnabled() &&
            !getSystemService(PowerManager::class.java).isPowerSaveMode

    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}

/**
 * Smoothstep: value is mapped to t in [0,1] between from and to, then eased with 3t² − 2t³; for
 * example from 0, to 10, value 2.5 gives t = 0.25 and 0.0625 × 2.5 = 0.15625.
 */
fun ease(from: Float, to: Float, value: Float): Float {
    val t = ((value - from) / (to - from)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}
