/*
 * Draws 14 snowflakes that drift down and sideways over the layout's children for a total of 12 s
 * of visible time. That time is kept in a Clock passed in from outside. A stretch of visible time
 * starts at the first frame drawn and is added to the clock whenever play stops, focus or
 * visibility is lost, or the view is detached. While drawing, onDraw posts the next frame about 64
 * ms later and stops posting as soon as any condition fails. winterEnabled decides from
 * preferences and the date whether snow applies.
 */
package app.cylanex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.widget.LinearLayout
import java.util.Calendar
import kotlin.random.Random

class WinterSnow(context: Context, color: Int, private val clock: Clock) : LinearLayout(context) {
    /**
     * Passed in rather than created here, so whoever supplies it decides whose playing time it
     * holds; once finished, nothing is drawn again with it.
     */
    class Clock {
        var elapsed = 0L
        val finished: Boolean get() = elapsed >= 12_000
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val density = resources.displayMetrics.density

    // Four floats per flake: x and y as fractions of the view, radius in dp, fall speed in dp per second.
    private val flakes = FloatArray(56) { index ->
        val random = Random(0x7f)
        // Each element builds a generator with the same seed and skips index draws, so element i
        // is always the (i+1)-th value of one fixed sequence and the layout is the same on every
        // run.
        repeat(index) { random.nextFloat() }
        when (index % 4) {
            // Radius from 0.75 to 2 dp.
            2 -> .75f + random.nextFloat() * 1.25f
            // Fall speed from 7 to 17 dp per second.
            3 -> 7f + random.nextFloat() * 10f
            else -> random.nextFloat()
        }
    }
    private var enabled = false
    /**
     * True while nextFrame is posted, so frames are never queued twice.
     */
    private var framePending = false
    /**
     * Uptime at which the current visible stretch began; 0 means the clock is paused.
     */
    private var appearingSince = 0L
    private val nextFrame = Runnable { framePending = false; invalidate() }

    init {
        setWillNotDraw(false)
    }

    fun setPlaying(play: Boolean) {
        if (enabled == play) return
        enabled = play
        if (!play) pauseClock()
        // Invalidating with play on reaches onDraw, which starts the frame loop again.
        invalidate()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) pauseClock()
        invalidate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) invalidate() else pauseClock()
    }

    override fun onDetachedFromWindow() {
        pauseClock()
        super.onDetachedFromWindow()
    }

    /**
     * Includes the running stretch without ending it.
     */
    fun elapsedMillis() = if (appearingSince == 0L)
        clock.elapsed
    else clock.elapsed + SystemClock.uptimeMillis() - appearingSince

    private fun pauseClock() {
        if (framePending) removeCallbacks(nextFrame).also { framePending = false }
        // Must run before appearingSince is cleared, because elapsedMillis reads it.
        clock.elapsed = elapsedMillis()
        appearingSince = 0L
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning here without requesting a frame ends the loop until something invalidates
        // again.
        if (clock.finished || !enabled || !hasWindowFocus() || windowVisibility != VISIBLE ||
            width == 0 || height == 0
        ) return
        val now = SystemClock.uptimeMillis()
        if (appearingSince == 0L) appearingSince = now
        val elapsed = clock.elapsed + now - appearingSince
        // The time is banked, so finished stays true and blocks later draws.
        if (elapsed >= 12_000) {
            pauseClock()
            return
        }
        val seconds = elapsed / 1_000f
        val appear = kotlin.math.min(1f, elapsed / 650f)
        // Fades in over 650 ms and out over the last 1700 ms; at 11 000 ms, fade = 1000 / 1700 ≈
        // 0.59.
        val fade = kotlin.math.min(appear, (12_000 - elapsed) / 1_700f)
        for (i in flakes.indices step 4) {
            val size = flakes[i + 2] * density
            // The modulo wraps flakes from the bottom back to the top; sideways drift in dp per
            // second equals the radius, so larger flakes also drift faster.
            val y = (flakes[i + 1] * height + flakes[i + 3] * seconds * density) % height
            val x = (flakes[i] * width + seconds * flakes[i + 2] * density) % width
            // Full alpha ranges from about 84 for the smallest flakes to 116 for the largest.
            paint.alpha = ((66 + flakes[i + 2] * 25f) * fade).toInt()
            canvas.drawCircle(x, y, size, paint)
        }
        requestFrame()
    }

    private fun requestFrame() {
        // If posting fails, framePending stays false and a later draw can try again.
        if (!framePending) framePending = postDelayed(nextFrame, 64).also { framePending = it }
    }
}

/**
 * "winter" turned off wins over "winter_always"; otherwise snow runs from 29 November through the
 * end of February.
 */
fun winterEnabled(context: Context): Boolean {
    val preferences = Prefs.get(context)
    if (!preferences.getBoolean("winter", true)) return false
    if (preferences.getBoolean("winter_always", false)) return true
    val calendar = Calendar.getInstance()
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    return (month == Calendar.NOVEMBER && day >= 29) || month == Calendar.DECEMBER ||
        month == Calendar.JANUARY || month == Calendar.FEBRUARY
}
