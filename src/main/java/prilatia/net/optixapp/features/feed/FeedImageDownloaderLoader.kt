package prilatia.net.optixapp.features.feed

import com.squareup.picasso.Picasso
import io.reactivex.rxjava3.core.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.setWidthToImageUrl

/**
 * Warms Picasso's cache with the photos of the first items at the feed's width, then emits the
 * same list. A photo that fails to load does not hold the list back.
 */
class FeedImageDownloader(private val app: PrilatiaApplication, private val imageWidth: Int) {

    fun loadImages(items: List<FeedItem>, numberOfDownloadedItems: Int): Flowable<List<FeedItem>> =
        Flowable.fromCallable {
            items.take(numberOfDownloadedItems)
                .filterIsInstance<MessageFeedItem>()
                .flatMap { it.images }
                .filter { it.isHttpUrl() }
                .forEach { url ->
                    val sized = if (imageWidth > 0) url.setWidthToImageUrl(imageWidth) else url
                    runCatching { Picasso.get().load(sized).fetch() }
                }
            items
        }
}
