/*
 * Provides a vertical bar that inflates its own layout and exposes a primary button, a description
 * line, a separator line and a progress bar. The button label lives in primaryButtonText, which is
 * separate from the text shown. The loading methods blank the button and then restore it from that
 * field. Setting a label while loading only stores it, and hideLoadingAnimation shows it
 * afterwards.
 */
package prilatia.net.optixapp.widgets

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import prilatia.net.optixapp.R

/**
 * Bottom bar with one primary action button, an optional description line above it and a
 * progress indicator that replaces the button text while an action runs.
 */
class DoneButtonLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val blackLineView: View
    private val descriptionTextView: TextView
    private val primaryButton: Button
    private val loadingProgressBar: ProgressBar
    /**
     * Holds the label to restore after loading, because showLoadingAnimation empties the button's
     * own text.
     */
    private var primaryButtonText: CharSequence = ""

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_done_button, this, true)
        blackLineView = findViewById(R.id.blackLineView)
        descriptionTextView = findViewById(R.id.descriptionTextView)
        primaryButton = findViewById(R.id.primaryButton)
        loadingProgressBar = findViewById(R.id.loadingProgressBar)

        // Reads the optional primaryButtonText XML attribute, with a missing value treated as
        // empty. The typed array is recycled once it has been read.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.DoneButtonLayout)
        setPrimaryActionButtonText(attributes.getString(R.styleable.DoneButtonLayout_primaryButtonText) ?: "")
        attributes.recycle()
    }

    fun setPrimaryButtonClickListener(listener: () -> Unit) {
        primaryButton.setOnClickListener { listener() }
    }

    fun setPrimaryActionButtonText(text: String) {
        primaryButtonText = text
        // The progress bar being visible means loading is under way, so the label is only stored
        // until hideLoadingAnimation.
        if (loadingProgressBar.visibility != View.VISIBLE) {
            primaryButton.text = text
        }
    }

    fun enableDescription(enable: Boolean) {
        descriptionTextView.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * Only the second argument's bold flag governs its span. For example, "Total " plain plus "12"
     * bold puts bold on characters 6 to 8 only.
     */
    fun setSpannableText(context: Context, firstText: String, firstBold: Boolean, secondText: String, secondBold: Boolean) {
        val text = SpannableStringBuilder()
        appendStyled(text, firstText, firstBold)
        appendStyled(text, secondText, secondBold)
        descriptionTextView.text = text
    }

    private fun appendStyled(builder: SpannableStringBuilder, text: String, bold: Boolean) {
        // The span starts at the builder's length before the append, so it covers exactly the text
        // added here.
        val start = builder.length
        builder.append(text)
        if (bold) {
            // With exclusive ends, text appended later is not made bold as well.
            builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun showBlackLine(show: Boolean) {
        blackLineView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showLoadingAnimation() {
        // The button is also disabled so it cannot be tapped again while the action runs.
        primaryButton.isEnabled = false
        primaryButton.text = ""
        loadingProgressBar.visibility = View.VISIBLE
    }

    fun hideLoadingAnimation() {
        loadingProgressBar.visibility = View.GONE
        primaryButton.text = primaryButtonText
        primaryButton.isEnabled = true
    }
}
