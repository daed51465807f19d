/*
 * Drives the feed screen: on attach it either shows placeholder items and then fetches the feed,
 * or, once a first load has happened, refreshes only when the list is at its top or the
 * create-post item is visible. A refresh zips one create-post item (or an empty marker) with the
 * repository's feed list, prefetches photos of the first two items, hands the list to the view,
 * records the last-seen time for the venue location and starts a background sync. Every
 * subscription goes into one CompositeDisposable that is cleared on detach, so view callbacks only
 * run between onViewAttached and onViewDetached. Booking-extension events from the shared bus
 * trigger a refresh that leaves the full-screen indicator alone.
 */
package prilatia.net.optixapp.features.feed

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.BiFunction
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.feedRepository.FeedRepository
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.features.bookings.model.BookingExtendedEvent
import prilatia.net.optixapp.features.feed.model.CreatePostFeedItem
import prilatia.net.optixapp.features.feed.model.EmptyFeedItem
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.features.feed.model.LoadingFeedItem
import prilatia.net.optixapp.features.feed.service.FeedListDownloaderService
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import timber.log.Timber

class FeedFragmentViewModel @Inject constructor(
        private val venueRepository: VenueRepository,
        private val userRepository: UserRepository,
        private val feedRepository: FeedRepository,
        private val app: PrilatiaApplication,
        disableInitialLoading: Boolean
) : FeedFragmentLifecycle.ViewModel {

    companion object {
        const val NUMBER_OF_LOADING_ITEMS = 3
    }

    /**
     * Reads the repository each time it is accessed and blocks the calling thread until the first
     * location id is available.
     */
    private val selectedVenueLocationId get() = venueRepository.selectedLocationId.blockingFirst()

    private var view: FeedFragmentLifecycle.View? = null

    private val disposable = CompositeDisposable()

    /**
     * Becomes true once a refresh has finished, with success or error; seeding it from
     * disableInitialLoading skips the placeholder pass on first attach.
     */
    private var initialRefreshShown = disableInitialLoading

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view is not a FeedFragmentLifecycle.View.
        view = callback as FeedFragmentLifecycle.View
        subscribeOnDataChanges()
        if (initialRefreshShown) {
            // If the user has scrolled to position 5 and the create-post item is off screen,
            // nothing reloads, so their scroll position is kept.
            if (view?.currentFeedPosition == 0 || view?.checkIfPostFeedIsVisible() == true) {
                refreshFeed(0)
            }
        } else {
            showLoadingFeeds()
        }
    }

    override fun onViewDetached() {
        // clear() disposes the subscriptions but keeps the container usable, so the next
        // onViewAttached can add to it again.
        disposable.clear()
        view = null
    }

    private fun subscribeOnDataChanges() {
        disposable.add(RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (it is BookingExtendedEvent) {
                        refreshFeed(0, false)
                    }
                })
    }

    override fun showLoadingFeeds() {
        // Resetting the flag makes the next showFeedItems call pass skipExtraRemovalAnimation =
        // false, so the placeholders are animated away.
        initialRefreshShown = false
        val loadingItemsSource = getLoadingFeedItems().withDefaultThreading()
        disposable.add(loadingItemsSource
                .logErrors()
                .subscribe(
                        {
                            view?.showLoadingFeedItems(it)
                            // The real fetch starts only after the placeholders are on screen.
                            refreshFeed(delayTimeInSeconds = 1)
                        },
                        {
                            // On failure an empty list is shown and no refresh follows, so
                            // initialRefreshShown stays false.
                            view?.showLoadingFeedItems(ArrayList())
                        }))
    }

    override fun refreshFeed(
            delayTimeInSeconds: Long,
            hideLoadingScreen: Boolean
    ) {
        // zip pairs the n-th emission of each source, so the combined stream emits no more often
        // than the source that emits fewest items.
        val feedObservable =
                constructFeed(
                        feedObservable = feedItems(),
                        singleFeedItem = getCreatePostFeedItem()
                )
                        .withPreCachedImages(app, 2)
                        .withDefaultThreading()

        disposable.add(feedObservable
                .logErrors()
                .subscribe({
                    if (hideLoadingScreen) {
                        view?.showFullScreenRefresh(false)
                    }
                    // The flag is read before it is set to true, so the first list after the
                    // placeholders is passed false.
                    view?.showFeedItems(it, skipExtraRemovalAnimation = initialRefreshShown)
                    initialRefreshShown = true
                    // The last-seen time is stored in seconds since the epoch.
                    PersistenceUtil.setLastSeenFeedDateForLocation(app, System.currentTimeMillis() / 1000, venueRepository.venueId, selectedVenueLocationId)
                    PersistenceUtil.setHaveSeenLatestFeed(app, venueRepository.venueId, selectedVenueLocationId, true)
                    FeedListDownloaderService.sync(app)
                }, {
                    if (hideLoadingScreen) {
                        view?.showFullScreenRefresh(false)
                    }
                    view?.showError(it)
                    // Setting the flag on error too means a later reattach refreshes in place
                    // instead of showing placeholders again.
                    initialRefreshShown = true
                }))

    }

    override fun loadMoreFeedItems(lastShownItem: FeedItem) {
        // Loads the page after lastShownItem's created time; unlike refreshFeed there is no
        // create-post item and no image prefetch, and errors are only logged.
        disposable.add(feedItems(lastItem = lastShownItem)
                .withDefaultThreading()
                .subscribe(
                        {
                            view?.addFeedItems(it)
                        }, {
                    Timber.e(it)
                }))
    }

    private fun constructFeed(
            feedObservable: Flowable<List<FeedItem>>,
            singleFeedItem: Flowable<FeedItem>
    ): Flowable<List<FeedItem>> {
        // With a CreatePostFeedItem and 10 posts the result has 11 items, create-post first; with
        // an EmptyFeedItem the 10 posts pass through unchanged.
        return Flowable.zip(
                singleFeedItem,
                feedObservable,
                BiFunction<FeedItem, List<FeedItem>, List<FeedItem>> { feedItem, items ->
                    if (feedItem is EmptyFeedItem) {
                        //use only posts as feed items (no post display).
                        items
                    } else {
                        //add post display on top of feed items.
                        ArrayList<FeedItem>().also {
                            it.add(feedItem)
                            it.addAll(items)
                        }
                    }
                })
    }

    private fun feedItems(lastItem: FeedItem? = null): Flowable<List<FeedItem>> {
        // since is null for the first page, when no last item is given.
        return feedRepository
                .getFeeds(venueLocationId = selectedVenueLocationId, since = lastItem?.created)
                .observeOnMain()
    }

    private fun getLoadingFeedItems(): Flowable<List<FeedItem>> {
        return Single.just(LoadingFeedItem.generateLoadingItems()).toFlowable()
    }

    private fun getCreatePostFeedItem(): Flowable<FeedItem> {
        return if (Features.with(app).hasFeature("feature.post_to_feed")) {
            // orThrow raises an error when the user result holds no user; onErrorReturnItem turns
            // that, or any other error, into an EmptyFeedItem so the feed still loads without the
            // post box.
            userRepository.getUser().map<FeedItem> { CreatePostFeedItem(userPhotoPath = it.orThrow.imageLgPath) }
                    .onErrorReturnItem(EmptyFeedItem())
        } else {
            Flowable.just(EmptyFeedItem())
        }
    }

    override fun likeFeed(position: Int, postId: Int) {
        // The result is discarded after logging errors; the view is not told whether the like
        // succeeded.
        disposable.add(feedRepository.likeFeed(postId)
                .withDefaultThreading()
                .logErrors()
                .subscribe({}, {}))
    }

    override fun unlikeFeed(position: Int, postId: Int) {
        disposable.add(feedRepository.unlikeFeed(postId)
                .withDefaultThreading()
                .logErrors()
                .subscribe({}, {}))
    }

    override fun saveCachedFeed(feeds: List<FeedItem>) {
        disposable.add(feedRepository.saveCachedFeeds(selectedVenueLocationId, feeds)
                .withDefaultThreading()
                .logErrors()
                .subscribe({}, {}))

    }

    override fun deletePost(position: Int, item: MessageFeedItem) {
        // The full-screen indicator is shown before the request and hidden on both the success and
        // the error path.
        view?.showFullScreenRefresh(true)
        disposable.add(feedRepository.deletePost(item)
                .withDefaultThreading()
                .subscribe(
                        {
                            view?.onPostDeleted(position)
                            view?.showFullScreenRefresh(false)
                        },
                        {
                            view?.showError(it)
                            view?.showFullScreenRefresh(false)
                        }
                ))
    }
}
