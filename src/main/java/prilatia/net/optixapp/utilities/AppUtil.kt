/*
 * Shared helpers for money, durations, numbers, dates, screen sizes and phone numbers. Dates take
 * Unix times in seconds and are formatted in the locale of the context's configuration, falling
 * back to the default locale. Currency always uses US separators, whatever the locale.
 */
package prilatia.net.optixapp.utilities

import android.content.Context
import android.content.res.Resources
import android.os.Build

import androidx.core.os.ConfigurationCompat

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

object AppUtil {

    /**
     * Characters removed before a phone number is checked.
     */
    private val PHONE_SEPARATORS = Regex("[\\s\\-.()]")
    /**
     * For example, "(555) 123-4567" cleans to 5551234567, ten digits, and passes, while "0123456"
     * fails on its leading zero.
     */
    private val E164_PHONE = Regex("^\\+?[1-9]\\d{6,14}$")

    /**
     * Whole amounts have no decimals ("$12"), others two ("$12.50").
     */
    @JvmStatic
    fun formatCurrency(currencySymbol: String, amount: Float): String {
        val pattern = if (amount % 1f == 0f) "#,##0" else "#,##0.00"
        return withSymbol(currencySymbol, amount, pattern)
    }

    @JvmStatic
    fun formatCurrencyTwoDecimal(currencySymbol: String, amount: Float): String =
        withSymbol(currencySymbol, amount, "#,##0.00")

    private fun withSymbol(currencySymbol: String, amount: Float, pattern: String): String {
        // The absolute value is formatted and the sign added ahead of the symbol, so -1234.5 with
        // "$" becomes "-$1,234.50". Locale.US symbols keep the comma and the dot on every device.
        val formatted = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(abs(amount.toDouble()))
        return if (amount < 0) "-$currencySymbol$formatted" else "$currencySymbol$formatted"
    }

    /**
     * For example 90 gives "1 hour 30 minutes" and 45 gives "45 minutes".
     */
    @JvmStatic
    fun durationLongString(context: Context, minutes: Int): String {
        // Integer division and remainder split the total: 125 gives 2 and 5, so "2 hours 5
        // minutes". 120 gives "2 hours", and 0 gives "0 minutes", because minutes are shown
        // whenever there are no hours.
        val hours = minutes / 60
        val rest = minutes % 60
        val parts = mutableListOf<String>()
        if (hours != 0) {
            parts.add(if (hours == 1) "1 hour" else "$hours hours")
        }
        if (rest != 0 || hours == 0) {
            parts.add(if (rest == 1) "1 minute" else "$rest minutes")
        }
        return parts.joinToString(" ")
    }

    /**
     * "10.500" gives "10.5" and "10.0" gives "10"; a value without a decimal point is returned as is.
     */
    @JvmStatic
    fun removeAllTrailingZeros(value: String): String {
        // Without this check, a whole number such as "100" would lose its zeros and become "1".
        if (!value.contains('.')) {
            return value
        }
        return value.trimEnd('0').trimEnd('.')
    }

    /**
     * Returns -1 for null and for text that is not a whole number.
     */
    @JvmStatic
    fun parseStringToInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: -1

    /**
     * True for null, blank and the text "null".
     */
    @JvmStatic
    fun isNull(value: String?): Boolean = value == null || value.isBlank() || value.trim().equals("null", ignoreCase = true)

    @JvmStatic
    fun isToday(context: Context, timestamp: Int): Boolean {
        val today = getCalendarInstance(context)
        // The seconds are multiplied as a Long, so large timestamps do not overflow Int before
        // becoming milliseconds.
        val date = getCalendarInstance(context).apply { timeInMillis = timestamp * 1000L }
        // Both calendars use the same locale and the default time zone, so the day compared is the
        // device's local day.
        return today.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * For example "Monday, January 05".
     */
    @JvmStatic
    fun dateStringDDDDMMMMDD(context: Context, timestamp: Int): String =
        SimpleDateFormat("EEEE, MMMM dd", locale(context)).format(Date(timestamp * 1000L))

    /**
     * For example "Jan 5, 2024", in the given time zone (the device's when null).
     */
    @JvmStatic
    fun dateStringMMMD_YYYY(context: Context, timestamp: Int, timezone: String?): String {
        val format = SimpleDateFormat("MMM d, yyyy", locale(context))
        if (timezone != null) {
            // An unrecognised zone id gives GMT, as TimeZone.getTimeZone does.
            format.timeZone = TimeZone.getTimeZone(timezone)
        }
        return format.format(Date(timestamp * 1000L))
    }

    /**
     * Screen width less 24 dp on each side, at most 560 dp.
     */
    @JvmStatic
    fun getMaterialDialogSize(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // For example, at density 2 on a screen 1080 px wide, 1080 - 96 = 984 is compared against
        // 1120, so the result is 984.
        return min(metrics.widthPixels - (48 * metrics.density).roundToInt(), (560 * metrics.density).roundToInt())
    }

    /**
     * Returns -1 when the width is unknown.
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        val width = context.resources.displayMetrics.widthPixels
        return if (width > 0) width else -1
    }

    @JvmStatic
    fun dpToPixel(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun formatUserName(name: String, surname: String): String = "${name.trim()} ${surname.trim()}".trim()

    @JvmStatic
    fun isOreoAndAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Checks the number against E.164: an optional "+", then 7 to 15 digits not starting with 0.
     * Spaces, dashes, dots and parentheses are ignored.
     */
    @JvmStatic
    fun validatePhoneStringPattern(text: String): Boolean = E164_PHONE.matches(text.replace(PHONE_SEPARATORS, ""))

    /**
     * A Calendar set to now, in the default time zone, with the configuration's locale.
     */
    @JvmStatic
    fun getCalendarInstance(context: Context): Calendar = Calendar.getInstance(locale(context))

    private fun locale(context: Context): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()
}
