/*
 * Stacks a full-size WaveArtwork under a round close button pinned to the top-end corner, and
 * forwards progress from the activity to the artwork through seek. On API 28 and newer, an insets
 * listener moves the button clear of display cutouts. The close callback comes from the owner and
 * is only invoked by a button click.
 */
package app.cylanex

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import kotlin.math.roundToInt

internal class WaveScene(context: Context, close: () -> Unit) : FrameLayout(context) {
    private val water = WaveArtwork(context)
    private val closeButton = ImageButton(context).apply {
        setImageResource(R.drawable.ic_x)
        imageTintList = ColorStateList.valueOf(Color.rgb(0xd9, 0xec, 0xff))
        contentDescription = "Закрыть"
        scaleType = ImageView.ScaleType.CENTER
        // With a null mask, the ripple is clipped to the oval content layer.
        background = RippleDrawable(
            ColorStateList.valueOf(0x3357AEFF),
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The literal is above Int.MAX_VALUE, so Kotlin types it as Long and it needs
                // toInt.
                setColor(0x94121E32.toInt())
                setStroke(dp(1), 0x3D9ABCE5)
            },
            null,
        )
        setOnClickListener { close() }
    }

    init {
        addView(water, LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(closeButton, LayoutParams(dp(48), dp(48), Gravity.END or Gravity.TOP).apply {
            marginEnd = dp(16)
            topMargin = dp(16)
        })
        setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= 28) {
                val cutout = insets.displayCutout
                // The end side is the left edge in RTL layouts, so the matching safe inset is
                // used; in LTR a 90 px right cutout gives marginEnd = dp(16) + 90.
                val side = if (layoutDirection == LAYOUT_DIRECTION_RTL) cutout?.safeInsetLeft ?: 0 else cutout?.safeInsetRight ?: 0
                val params = closeButton.layoutParams as LayoutParams
                // Margins are rebuilt from the 16 dp base each time, so repeated inset passes do
                // not add up.
                params.marginEnd = dp(16) + side
                params.topMargin = dp(16) + (cutout?.safeInsetTop ?: 0)
                closeButton.requestLayout()
            }
            // Insets are returned unchanged; below API 28 the button keeps its plain 16 dp
            // margins.
            insets
        }
    }

    /**
     * Rounds to whole pixels, for example 16 at density 2.75 gives 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    fun seek(progress: Float) = water.seek(progress)
}
