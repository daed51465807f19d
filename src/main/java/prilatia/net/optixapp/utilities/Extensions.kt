/*
 * Small extensions for preferences, view lookup, URL checks, image URL sizing, null filtering and
 * Picasso image loading.
 */
package prilatia.net.optixapp.utilities

import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes

import com.squareup.picasso.Picasso

fun SharedPreferences.Editor.setString(pair: Pair<String, String>): SharedPreferences.Editor =
    putString(pair.first, pair.second)

fun View.findTextView(@IdRes id: Int): TextView = findViewById(id)

fun View.findImageView(@IdRes id: Int): ImageView = findViewById(id)

/**
 * Null gives false, and the scheme match ignores case.
 */
fun String?.isHttpUrl(): Boolean =
    this != null && (startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true))

/**
 * Sets the w query parameter, replacing any earlier one. A width below 1 leaves the URL unchanged.
 */
fun String.setWidthToImageUrl(width: Int): String = withQueryParameters(mapOf("w" to width))

/**
 * Sets the w and h query parameters, replacing any earlier ones. Sizes below 1 are left out.
 */
fun String.setWidthAndHeightToImageUrl(width: Int, height: Int): String =
    withQueryParameters(mapOf("w" to width, "h" to height))

/**
 * Rebuilds the query: parameters that are not being set keep their values and order, then the
 * valid sizes are appended. For example, img.png?w=100&q=80 with width 300 becomes
 * img.png?q=80&w=300.
 */
private fun String.withQueryParameters(sizes: Map<String, Int>): String {
    val valid = sizes.filterValues { it > 0 }
    // With no positive size, the string is returned as it is, without being parsed.
    if (valid.isEmpty()) {
        return this
    }
    val uri = Uri.parse(this)
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
        if (name !in valid) {
            for (value in uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value)
            }
        }
    }
    for ((name, value) in valid) {
        builder.appendQueryParameter(name, value.toString())
    }
    return builder.build().toString()
}

fun <K, V : Any> Map<K, V?>.filterNonNulls(): Map<K, V> {
    // A LinkedHashMap keeps the entries in the source map's iteration order.
    val result = LinkedHashMap<K, V>()
    for ((key, value) in this) {
        if (value != null) {
            result[key] = value
        }
    }
    return result
}

fun ImageView.loadImage(url: String, @DrawableRes placeholderResId: Int) {
    Picasso.get()
        .load(url)
        .placeholder(placeholderResId)
        .into(this)
}

fun ImageView.loadCenterCrop(url: String, width: Int, height: Int) {
    val request = Picasso.get().load(url)
    // Picasso's centerCrop needs a target size, so both are applied only when the width and the
    // height are positive; otherwise the image loads at its own size, uncropped.
    if (width > 0 && height > 0) {
        request.resize(width, height).centerCrop()
    }
    request.into(this)
}
