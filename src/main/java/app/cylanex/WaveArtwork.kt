/*
 * Draws the wave scene for a progress from 0 to 1: a night sky that brightens, three layered waves
 * that rise and swell, and a moon that climbs, each phase eased with ease().
 */
package app.cylanex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

internal class WaveArtwork(context: Context) : View(context) {
    private var progress = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val waveColors = intArrayOf(0xFF1B3A63.toInt(), 0xFF285CE8.toInt(), 0xFF57AEFF.toInt())

    fun seek(value: Float) {
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w == 0f || h == 0f) return
        val dawn = ease(0f, 0.6f, progress)
        canvas.drawColor(blend(0xFF060B16.toInt(), 0xFF10233D.toInt(), dawn))
        paint.color = 0xFFD9ECFF.toInt()
        paint.alpha = (255 * ease(0.1f, 0.5f, progress)).toInt()
        canvas.drawCircle(w * 0.72f, h * (0.45f - 0.25f * ease(0.1f, 0.8f, progress)), h * 0.06f, paint)
        for (layer in waveColors.indices) {
            val rise = ease(0.15f * layer, 0.55f + 0.15f * layer, progress)
            val level = h * (1f - 0.22f * rise - 0.08f * layer)
            val swell = h * 0.03f * (1 + layer) * rise
            path.reset()
            path.moveTo(0f, h)
            var x = 0f
            while (x <= w) {
                val phase = (x / w + progress * (1 + layer) + layer * 0.3f) * 2 * PI
                path.lineTo(x, level + swell * sin(phase).toFloat())
                x += w / 48f
            }
            path.lineTo(w, h)
            path.close()
            paint.color = waveColors[layer]
            paint.alpha = 255
            canvas.drawPath(path, paint)
        }
    }

    private fun blend(from: Int, to: Int, t: Float): Int {
        fun channel(shift: Int) = (((from shr shift) and 255) * (1 - t) + ((to shr shift) and 255) * t).toInt()
        return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }
}
