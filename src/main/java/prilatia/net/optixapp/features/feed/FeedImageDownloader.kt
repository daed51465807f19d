/*
 * Sizes and loads feed images to the width of a feed card, and prefetches the first items' photos
 * before a list reaches the screen. Card width is the screen width minus 32dp, and the card height
 * is three quarters of that width. URLs that are not http clear the image and show the empty-feed
 * colour instead. withPreCachedImages flatMaps each emitted list through a fresh
 * FeedImageDownloader, so a list is passed on only after its prefetch requests have been issued.
 */
package prilatia.net.optixapp.features.feed

import android.content.Context
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import io.reactivex.rxjava3.core.Flowable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.loadImage
import prilatia.net.optixapp.utilities.setWidthAndHeightToImageUrl
import prilatia.net.optixapp.utilities.setWidthToImageUrl

fun Flowable<List<FeedItem>>.withPreCachedImages(
        app: PrilatiaApplication,
        numberOfDownloadedItems: Int,
        imageWidth: Int = getFeedItemWidth(app)
): Flowable<List<FeedItem>> {
    return flatMap { items ->
        val imageDownloader = FeedImageDownloader(app, imageWidth)
        imageDownloader.loadImages(items, numberOfDownloadedItems)
    }
}

fun ImageView.setFeedBackground(context: Context, url: String?, imageWidth: Int = getFeedItemWidth(context)) {
    // The explicit null check gives url a non-null type for the calls below.
    if (url.isHttpUrl() && url != null) {
        loadCenterCrop(
                url = url.setWidthToImageUrl(imageWidth),
                width = imageWidth,
                height = getFeedItemHeight(imageWidth))
    } else {
        // Resource 0 clears any earlier image so a reused view does not keep an old photo.
        setImageResource(0)
        setBackgroundColor(ContextCompat.getColor(context, R.color.empty_feed))
    }
}

fun ImageView.setFeedPhotoImage(context: Context, url: String?, imageWidth: Int, imageHeight: Int) {
    if (url.isHttpUrl() && url != null) {
        loadImage(
                url.setWidthAndHeightToImageUrl(imageWidth, imageHeight),
                R.drawable.feed_top_gradient
        )
    } else {
        setImageResource(0)
        setBackgroundColor(ContextCompat.getColor(context, R.color.empty_feed))
    }
}

/**
 * Returns -1 when the screen width is unknown.
 */
fun getFeedItemWidth(context: Context): Int {
    val screenWidth = AppUtil.getScreenWidth(context)
    // Example: on a 1080 px screen where 32dp is 96 px, the width is 1080 - 96 = 984.
    return if (screenWidth > -1) screenWidth - AppUtil.dpToPixel(32f) else -1
}

fun getFeedItemHeight(imageWidth: Int): Int {
    // Divides before multiplying in integer math: 984 gives 246 * 3 = 738, 1001 gives 250 * 3 =
    // 750, and -1 gives 0.
    return imageWidth / 4 * 3
}

/**
 * Warms Picasso's cache with the photos of the first items at the feed's width, then emits the
 * same list. A photo that fails to load does not hold the list back.
 */
class FeedImageDownloader(private val app: PrilatiaApplication, private val imageWidth: Int) {

    fun loadImages(items: List<FeedItem>, numberOfDownloadedItems: Int): Flowable<List<FeedItem>> =
        Flowable.fromCallable {
            // Only the first numberOfDownloadedItems entries are considered, then only message
            // items among them; with 2, a third item is never prefetched even if the first two
            // have no photos.
            items.take(numberOfDownloadedItems)
                .filterIsInstance<MessageFeedItem>()
                .flatMap { it.images }
                .filter { it.isHttpUrl() }
                .forEach { url ->
                    val sized = if (imageWidth > 0) url.setWidthToImageUrl(imageWidth) else url
                    // runCatching swallows any exception thrown while creating or starting the
                    // request, so the loop moves on to the next URL.
                    runCatching { Picasso.get().load(sized).fetch() }
                }
            items
        }
}
