/*
 * A frame that holds a scene view and draws an animated pointing hand and a tap ring over one of
 * its descendants. onLayout records the target's rectangle in this frame's coordinates, then
 * playIfReady starts a ValueAnimator only when the frame is attached, focused, shown and visible.
 * The animator first drives the optional input's typing reveal and then the shared time value,
 * which dispatchDraw reads to draw the hand. Focus loss, hidden windows, detaching and disabled
 * motion all call stop, which jumps to the final state.
 */
package app.cylanex

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.min

/**
 * Shows [scene] with a hand pointing at [target] and an expanding ring on each tap.
 */
class GuidePreview(
    context: Context,
    scene: View,
    /** Scene view whose location the hand points at. */
    private val target: View,
    private val input: GuideInput?,
    private val motion: () -> Boolean,
) : FrameLayout(context) {

    /**
     * The hand path and stroke widths are in dp units, and multiplying by this value converts them
     * to pixels.
     */
    private val density = resources.displayMetrics.density

    /**
     * Target rectangle in this frame's coordinates. While it is empty, nothing is played or drawn.
     */
    private val bounds = Rect()

    // One brush, re-styled per draw — nothing is allocated while animating.
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeJoin = Paint.Join.ROUND }

    // A hand with the index finger extended, its tip near the origin.
    private val hand = Path().apply {
        moveTo(-3f, 14f)
        lineTo(-3f, 2f)
        cubicTo(-3f, -2f, 3f, -2f, 3f, 2f)
        lineTo(3f, 10f)
        quadTo(7f, 8f, 9f, 12f)
        quadTo(13f, 10f, 15f, 14f)
        quadTo(21f, 13f, 20f, 19f)
        lineTo(18f, 27f)
        quadTo(17f, 31f, 14f, 31f)
        lineTo(3f, 31f)
        quadTo(1f, 31f, -1f, 28f)
        lineTo(-10f, 17f)
        cubicTo(-13f, 13f, -9f, 10f, -6f, 12f)
        close()
    }

    /** Animation time, [0,1]; 1 is at rest. */
    private var time = 1f
    /** Start playback once laid out / attached / focused / shown. */
    private var pending = true
    /**
     * Kept so that a later play reuses the same animator. stop clears it.
     */
    private var player: ValueAnimator? = null

    init {
        addView(scene, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        target.getDrawingRect(bounds)
        // The drawing rectangle is in the target's own coordinates, so it is offset up through its
        // ancestors.
        offsetDescendantRectToMyCoords(target, bounds)
        playIfReady()
    }

    /** Play it again from the start. */
    fun replay() {
        player?.cancel()
        pending = true
        playIfReady()
    }

    // Animates only once laid out and actually visible. When motion isn't
    // allowed, the final state is shown at once.
    private fun playIfReady() {
        // Each condition is rechecked on every call. A later layout, focus or visibility event
        // retries the call while pending is still set.
        if (
            !pending || bounds.isEmpty || !isAttachedToWindow
            || !hasWindowFocus() || !isShown || windowVisibility != VISIBLE
        ) return
        pending = false
        if (!motion()) {
            stop()
            return
        }
        // Restarts an animator that replay cancelled instead of building a new one.
        val animator = player
        if (animator != null) {
            animator.start()
            return
        }

        // The typing phase lasts 1250 ms and exists only when there is an input. The total is 3800
        // ms with an input and 2550 ms without one.
        val typing = if (input == null) 0f else 1250f
        player = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = (typing + 2550f).toLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                val ms = animatedFraction * duration
                // Typing starts at 150 ms and is complete at 1250 ms. For example, at 700 ms the
                // reveal fraction is 0.5.
                input?.reveal((ms - 150f) / 1100f)
                // The hand timeline begins after typing. With an input, 2525 ms gives (2525 −
                // 1250) / 2550 = 0.5. During typing t stays 0, so the hand is hidden.
                val t = ((ms - typing) / 2550f).coerceIn(0f, 1f)
                if (t == time) return@addUpdateListener
                time = t
                invalidate()
            }
        }.also { it.start() }
    }

    /**
     * Setting time to 1 hides the hand, because dispatchDraw skips t ≥ 1. Nulling player makes the
     * next play build a new animator.
     */
    private fun stop() {
        player?.cancel()
        player = null
        time = 1f
        input?.reveal(1f)
        invalidate()
    }

    // Losing window focus stops the animation and shows the final state.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) playIfReady() else stop()
    }

    // A hidden window stops the animation too.
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) playIfReady() else stop()
    }

    // Stop the animator before the view is detached.
    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val t = time
        // The hand is drawn only strictly between the start and the rest state.
        if (t <= 0f || t >= 1f || bounds.isEmpty) return
        // The hand fades in over the first sixth and out over the last fifth. At t = 0.5 alpha is
        // 255, and at t = 0.9 it is 127.
        val alpha = (255 * minOf(1f, t * 6f, (1f - t) * 5f)).toInt()
        // 1 at the start (hand away), 0 from t = 0.43 on (over the target).
        val move = (1f - t / 0.43f).coerceAtLeast(0f)
        // The ring phase runs from t = 0.43 to 0.85. At t = 0.64, press is 0.5.
        val press = ((t - 0.43f) / 0.42f).coerceIn(0f, 1f)

        canvas.save()
        // The fingertip sits slightly below the target's centre.
        canvas.translate(
            bounds.exactCenterX(),
            bounds.exactCenterY() + min(9 * density, bounds.height() * 0.15f),
        )
        canvas.scale(density, density)

        if (press > 0f && press < 1f) {
            brush.style = Paint.Style.STROKE
            brush.strokeWidth = 3.5f
            brush.color = 0xFF285CE8.toInt()
            brush.alpha = (alpha * (1f - press)).toInt()
            // The ring radius grows from 5 to 22 dp while its alpha fades. A thinner white stroke
            // is drawn over the blue one at the same radius.
            val radius = 5f + press * 17f
            canvas.drawCircle(0f, 0f, radius, brush)
            brush.strokeWidth = 1.8f
            brush.color = 0xFFFFFFFF.toInt()
            brush.alpha = (alpha * (1f - press)).toInt()
            canvas.drawCircle(0f, 0f, radius, brush)
        }

        // The hand approaches from below and rests, tapping down, over the button.
        canvas.translate(16f * move * move, 9f * move)
        canvas.rotate(-16f)
        // Peaks at 1 at t = 0.45 and reaches zero about 0.11 away on either side. For example, at
        // t = 0.4 it is 0.55.
        val tap = (1f - abs(t - 0.45f) * 9f).coerceAtLeast(0f)
        // Shrinks the hand to at most 87% to suggest a press.
        val squash = 1f - 0.13f * tap
        canvas.scale(squash, squash)

        // A white fill followed by a dark outline keeps the hand visible on both light and dark
        // scenes.
        brush.style = Paint.Style.FILL
        brush.color = 0xFFFFFFFF.toInt()
        brush.alpha = alpha
        canvas.drawPath(hand, brush)
        brush.style = Paint.Style.STROKE
        brush.strokeWidth = 1.6f
        brush.color = 0xFF172844.toInt()
        brush.alpha = alpha
        canvas.drawPath(hand, brush)
        canvas.restore()
    }
}
