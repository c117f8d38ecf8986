/*
 * A single-line, left-to-right text label that can show only a leading share of its text, so the
 * value appears to be typed in. reveal turns a fraction into a character count, and onDraw clips
 * the drawing at that character's horizontal position.
 */
package app.cylanex

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.view.View
import android.widget.TextView

@SuppressLint("AppCompatCustomView")
class GuideInput(context: Context, value: String) : TextView(context) {

    /**
     * Number of characters drawn. It starts at the full length, so the whole value shows until
     * reveal is called.
     */
    private var count = value.length

    init {
        setText(value)
        textDirection = View.TEXT_DIRECTION_LTR
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }

    /** Show only the first [fraction] (0..1) of the value, growing like typing. */
    fun reveal(fraction: Float) {
        // The fraction is clamped, then truncated. For example, 0.55 of a 10-character text gives
        // 5, and any negative fraction gives 0.
        val n = (fraction.coerceIn(0f, 1f) * text.length).toInt()
        // Redraws only when the count changes, so repeated calls with the same result cost
        // nothing.
        if (n != count) {
            count = n
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val layout = layout
        // With no layout yet, or with every character visible, drawing is left unclipped.
        if (layout != null && count < text.length) {
            canvas.save()
            // The right edge is the x position of the first hidden character, shifted by the left
            // compound padding to match where the text starts.
            canvas.clipRect(
                0f, 0f,
                (compoundPaddingLeft + layout.getPrimaryHorizontal(count)).toFloat(),
                height.toFloat(),
            )
            super.onDraw(canvas)
            canvas.restore()
        } else {
            super.onDraw(canvas)
        }
    }
}
