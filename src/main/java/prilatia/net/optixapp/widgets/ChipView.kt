/*
 * Builds a one-line, centred, rounded text label. setChip can restyle it at any time, and the
 * constructor starts it outlined with the normal size.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import prilatia.net.optixapp.R

/**
 * A rounded, single-line label used in the horizontal chips bar.
 */
class ChipView(context: Context, title: String) : AppCompatTextView(context) {

    enum class ChipType(val textSizeSp: Float, val horizontalPaddingDp: Int) {
        CHIP_TYPE_NORMAL(14f, 16)
    }

    enum class ChipStyle {
        SELECTED,
        OUTLINED
    }

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        setChip(title, ChipType.CHIP_TYPE_NORMAL, ChipStyle.OUTLINED)
    }

    /**
     * Each call replaces the background with a fresh GradientDrawable, so no drawable state
     * carries over between styles. SELECTED gives a primary fill with white text. OUTLINED gives a
     * white fill, a 1dp primary stroke and primary text.
     */
    fun setChip(title: String, chipType: ChipType, style: ChipStyle) {
        text = title
        setTextSize(TypedValue.COMPLEX_UNIT_SP, chipType.textSizeSp)
        val horizontalPadding = dp(chipType.horizontalPaddingDp)
        // Vertical padding is always 6dp. Horizontal padding comes from the chip type, for example
        // 16dp for CHIP_TYPE_NORMAL.
        setPadding(horizontalPadding, dp(6), horizontalPadding, dp(6))

        val primary = ContextCompat.getColor(context, R.color.colorPrimary)
        val white = ContextCompat.getColor(context, R.color.white)
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            when (style) {
                ChipStyle.SELECTED -> setColor(primary)
                ChipStyle.OUTLINED -> {
                    setColor(white)
                    setStroke(dp(1), primary)
                }
            }
        }
        setTextColor(if (style == ChipStyle.SELECTED) white else primary)
    }

    /**
     * The dp value is converted with the display density and truncated: at density 3, dp(16) is 48
     * px and dp(1) is 3 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
