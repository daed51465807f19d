/*
 * Loads venue data, locations, resources, canvases, homepage groups, resource filters and the app
 * status check, mainly through a GraphQL client and a REST wrapper. Venue and location reads go
 * through an in-memory store, then a disk store, then the network. Network results are written
 * back into both stores. Venue id and network flags live in the shared VenueManager and are read
 * from it on each call. Many queries are keyed on the selected location id from disk, and
 * getFullVenueInfo runs its steps in order: venue, then logo, then canvases, then locations.
 */
package prilatia.net.optixapp.api.venueRepository

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.rx3.rxSingle
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.io.File
import retrofit2.Retrofit
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.MobileAppCheckQuery
import prilatia.net.optixapp.ResourceFiltersQuery
import prilatia.net.optixapp.ResourceQuery
import prilatia.net.optixapp.ResourcesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.VenueSettings
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.exceptions.ApiRequestException
import prilatia.net.optixapp.api.homepageRepository.HomepageMemoryCache
import prilatia.net.optixapp.api.homepageRepository.HomepageRepository
import prilatia.net.optixapp.api.localStores.DiskCache
import prilatia.net.optixapp.api.localStores.MemoryCache
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.MobileAppCheckInfo
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.features.bookings.model.FilterSettings
import prilatia.net.optixapp.features.canvas.data.CanvasMemoryCache
import prilatia.net.optixapp.features.homepage.model.Group
import prilatia.net.optixapp.features.login.model.VenueListItem
import prilatia.net.optixapp.features.reportIssue.Issue
import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.type.MobileAppPlatform
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.downloadVenueLogoImage
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.VenueNetwork
import prilatia.net.optixapp.venue.venueLocation.VenueLocationChangedEvent
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * Builds its API wrapper, homepage helpers and two venue stores from the injected clients and
 * caches. Every reactive result except mobileAppCheck and selectedVenueLocation passes through
 * withDefaultThreading somewhere in its chain.
 */
class VenueRepository(
        private val app: PrilatiaApplication,
        private val venueManager: VenueManager,
        private val authManager: AuthManager,
        retrofit: Retrofit,
        val apollo: ApolloClient,
        memoryCache: MemoryCache,
        diskCache: DiskCache,
        val canvasMemoryCache: CanvasMemoryCache) {
    private val timeSource: TimeSource = TimeSource()
    /**
     * Venue REST calls read the venue id from the same VenueManager this class writes to, so
     * changes to venueId here reach later REST calls.
     */
    private val venueApi: VenueAPI = VenueAPI(app, retrofit, venueManager)
    private val homepageGQL: HomepageRepository = HomepageRepository(apollo, canvasMemoryCache, app)
    private val homepageCache: HomepageMemoryCache = HomepageMemoryCache(memoryCache, timeSource)
    /**
     * Both stores share the VenueLocalDataStore type, so getVenue and getLocations can chain them
     * the same way: memory first, then disk.
     */
    private val venueDiskCache: VenueLocalDataStore = VenueDiskCache(app, diskCache)
    private val venueInMemoryCache: VenueLocalDataStore = VenueInMemoryCache(app)

    /**
     * Read from the disk store, so the selected location survives restarts. Every homepage, filter
     * and selected-location method takes its location from this stream.
     */
    val selectedLocationId: Flowable<Int>
        get() = venueDiskCache.selectedLocationId

    /**
     * Holds no state of its own. Reads and writes go straight to VenueManager, so getIsNetwork can
     * switch the id that later queries use.
     */
    var venueId: Int
        get() = venueManager.venueId
        set(venueId) {
            venueManager.venueId = venueId
        }

    val isOptixContainer: Boolean
        get() = venueManager.isOptixContainer

    var isNetwork: Boolean
        get() = venueManager.isNetwork
        set(value) {
            venueManager.isNetwork = value
        }

    val isVenueSelected: Boolean
        get() = venueManager.isVenueSelected

    /**
     * Written only by getCanvasInfo, which resets it to false on each run. It is true only while
     * the last successful canvas query had a MOBILE_TAB_BAR_ITEM canvas.
     */
    var hasTabCanvas = false
    /**
     * The steps run one after another through flatMap. The venue is loaded and its logo fetched,
     * then canvases are loaded only for a logged-in member with a positive id, and then locations
     * are loaded. The canvas result is only a trigger: locations load whether it is true or false,
     * but a canvas error stops the chain.
     */
    fun getFullVenueInfo(invalidateCache: Boolean): Flowable<List<VenueLocation>> {
        return getVenue(invalidateCache)
                .downloadVenueLogoImage(app, venueManager)
                .flatMap { if (authManager.isLoggedIn && authManager.memberId() > 0) getCanvasInfo(venueManager.venueId) else Flowable.just(false) }
                .flatMap { getLocations(invalidateCache) }
    }

    /**
     * Fetches the venue's app canvases, fills canvasMemoryCache and sets hasTabCanvas as a side
     * effect. It emits true when it succeeds.
     */
    private fun getCanvasInfo(venueId: Int): Flowable<Boolean> {
        val query = CanvasInfoQuery(venueId.toString())
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    // The cache and flag are cleared before the error check. A GraphQL error
                    // response therefore leaves no stale canvases or tab flag from an earlier
                    // venue.
                    canvasMemoryCache.putCanvases(emptyList())
                    hasTabCanvas = false
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // Hidden members get no canvases. The cache stays empty and hasTabCanvas stays
                    // false for them.
                    if (APIAuthService.getMemberStatus(PrilatiaApplication.getAppContext()) != Member.MemberStatus.HIDDEN_MEMBER) {
                        val list = ArrayList<CanvasInfoQuery.AppCanvase>()
                        val appCanvases = it.data?.appCanvases ?: emptyList()
                        for (queryItem in appCanvases) {
                            if (queryItem != null) {
                                list.add(queryItem)
                                // A single matching canvas is enough to set the flag. Later items
                                // never set it back to false.
                                if (queryItem.type == "MOBILE_TAB_BAR_ITEM") {
                                    hasTabCanvas = true
                                }
                            }
                        }
                        canvasMemoryCache.putCanvases(list.toList())
                    }
                    // The emitted value is constant. Callers only use the emission as a signal to
                    // go on.
                    true
                }
                .onErrorResumeNext { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
                .toFlowable()
    }

    /**
     * concat subscribes to each source only after the one before it completes empty, and take(1)
     * stops at the first value. If the memory store has the venue, disk and network are never
     * touched. A disk hit is copied into memory. A network hit is saved to both stores.
     */
    fun getVenue(invalidateCache: Boolean): Flowable<Venue> {
        val memoryData = venueInMemoryCache.venue
        val diskData = venueDiskCache.venue.doOnNext { venueInMemoryCache.saveVenue(it) }
        val apiData = venueApi.getVenue(venueManager.venueId).toFlowable().doOnNext {
            venueDiskCache.saveVenue(it)
            venueInMemoryCache.saveVenue(it)
        }
        // A forced refresh skips both stores but still writes the fresh venue into them through
        // apiData.
        val result = if (invalidateCache) {
            apiData
        } else {
            Flowable.concat(memoryData,
                    diskData,
                    apiData).take(1)
        }
        return result.withDefaultThreading()
    }

    /**
     * Loads the original venue by its fixed id instead of the selected venue id.
     */
    fun getOriginalVenue(): Flowable<Venue> {
        // The result is saved into the same stores getVenue reads, so a later getVenue(false)
        // returns this venue from memory.
        return venueApi.getVenue(24773).toFlowable().doOnNext {
            venueDiskCache.saveVenue(it)
            venueInMemoryCache.saveVenue(it)
        }.withDefaultThreading()
    }

    /**
     * This has side effects. It stores the flag in VenueManager, and when the venue is neither a
     * network nor a container it moves venueId to the same fixed id that getOriginalVenue loads.
     * Later queries then use that id.
     */
    fun getIsNetwork(): Flowable<Boolean> = venueApi.getIsNetwork().toFlowable().map {
        isNetwork = it
        if (!isNetwork && !isOptixContainer) {
            venueId = 24773
        }
        it
    }

    fun getResourceFromServer(resId: Int): Flowable<Optional<ResourceFragment>> {

        // Signed-out users, or users with a member id of 0 or less, get an empty Optional and no
        // request is made. Only a missing resource in a real response is an error.
        return if (authManager.isLoggedIn && authManager.memberId() > 0) {
            val query = ResourceQuery(resId.toString())
            return apollo.query(query).rxSingle()
                    .withDefaultThreading()
                    .map {
                        ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                        val resource = it.data?.resource
                        if (resource != null) {
                            resource.resourceFragment
                        } else {
                            // A response that passed the error check but has no resource object
                            // becomes a custom error. throwIfHaveErrors does not cover this case.
                            throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Resource", "Unable to load resource data")
                        }
                    }
                    .onErrorResumeNext { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
                    .toFlowable()
                    .map { Optional.of(it) }
        } else {
            Flowable.just(Optional.empty())
        }
    }

    /**
     * The venue id is read from VenueManager when the call is made. The location filter is always
     * sent.
     */
    fun getResources(isBookable: Boolean? = null, locationId: String, resourceTypeId: String? = null,
                     resourceGroupId: String? = null): Flowable<List<ResourcesQuery.Data1>> {
        var resTypeParam: com.apollographql.apollo3.api.Optional<MutableList<String>> = com.apollographql.apollo3.api.Optional.Absent
        // A null or empty id is sent as Absent, so that filter is left out. For example,
        // resourceTypeId "" adds no type filter at all.
        if (resourceTypeId != null && resourceTypeId.isNotEmpty()) {
            resTypeParam = com.apollographql.apollo3.api.Optional.Present(arrayListOf(resourceTypeId))
        }
        var resGrpParam: com.apollographql.apollo3.api.Optional<MutableList<String>> = com.apollographql.apollo3.api.Optional.Absent
        if (resourceGroupId != null && resourceGroupId.isNotEmpty()) {
            resGrpParam = com.apollographql.apollo3.api.Optional.Present(arrayListOf(resourceGroupId))
        }
        var isBookableParam: com.apollographql.apollo3.api.Optional<Boolean> = com.apollographql.apollo3.api.Optional.Absent
        if (isBookable != null) {
            isBookableParam = com.apollographql.apollo3.api.Optional.Present(isBookable)
        }
        // The two trailing arguments are fixed at false and 1000 for every call. Only the first
        // four arguments depend on the caller.
        val query = ResourcesQuery(venueId.toString(),
                com.apollographql.apollo3.api.Optional.present(arrayListOf(locationId)),
                resTypeParam,
                resGrpParam,
                isBookableParam,
                com.apollographql.apollo3.api.Optional.present(false),
                com.apollographql.apollo3.api.Optional.present(1000))
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // Null entries are dropped, so the list can be empty without error. Only a
                    // missing data field raises the "Invalid Resource List" error.
                    val resData = it.data?.resources?.data
                    if (resData != null) {
                        val result = ArrayList<ResourcesQuery.Data1>()
                        for (queryItem in resData) {
                            if (queryItem != null) {
                                result.add(queryItem)
                            }
                        }
                        return@map result.toList()
                    }
                    throw ErrorInfo(ErrorOrigin.CUSTOM, "Invalid Resource List", "Unable to load list of resources")
                }
                .onErrorResumeNext { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
                .toFlowable()
    }

    fun reportIssue(issue: Issue, locationId: Int, workspaceId: Int, note: String?, imageFile: File? = null): Flowable<Boolean> {
        // selectedOption is used as an index into options, so it must point at an existing option
        // before this is called.
        return venueApi.reportIssue(issue.title, issue.options[issue.selectedOption].title, locationId, workspaceId, note, imageFile)
    }

    fun reportIssue(issueTitle: String, optionTitle: String, locationId: Int, workspaceId: Int, note: String?, imageFile: File? = null): Flowable<Boolean> {
        return venueApi.reportIssue(issueTitle, optionTitle, locationId, workspaceId, note, imageFile)
    }

    /**
     * Uses the same memory, disk, network order and take(1) rule as getVenue. Both disk and
     * network results go through saveVenueLocations, which can fail the stream.
     */
    fun getLocations(invalidateCache: Boolean): Flowable<List<VenueLocation>> {
        val memoryData = venueInMemoryCache.venueLocations
        val diskData = venueDiskCache.venueLocations.doOnNext { saveVenueLocations(it) }
        val apiData = venueApi.getVenueLocations().doOnNext {
            // The WiFi SSID list is written from the network result before saveVenueLocations
            // runs. An empty result still reaches this call before the empty-list error is thrown.
            PersistenceUtil.setWifiSSIDList(app, ArrayList(it))
            saveVenueLocations(it)
        }
        val result = if (invalidateCache) {
            apiData
        } else {
            Flowable.concat(memoryData,
                    diskData,
                    apiData).take(1)
        }
        return result.withDefaultThreading()
    }

    /**
     * Never touches the network. If neither store has locations, the stream completes with no
     * value.
     */
    fun getLocationsFromCacheOnly(): Flowable<List<VenueLocation>> {
        val memoryData = venueInMemoryCache.venueLocations
        val diskData = venueDiskCache.venueLocations.doOnNext { saveVenueLocations(it) }
        val result = Flowable.concat(memoryData,
                diskData).take(1)
        return result.withDefaultThreading()
    }

    /**
     * An empty list is treated as the app being withdrawn for the organization. It is called
     * inside doOnNext, so the exception ends the caller's stream with this error and nothing is
     * saved.
     */
    private fun saveVenueLocations(locations: List<VenueLocation>) {
        if (locations.isEmpty()) {
            throw ApiRequestException(401, "This app is no longer available for this organization.", "Please contact your organization admin for more information.")
        }
        venueDiskCache.saveVenueLocations(locations)
        venueInMemoryCache.saveVenueLocations(locations)
        // Runs after both stores are updated. It sets a default location only when the user has
        // not picked one.
        PersistenceUtil.setDefaultVenueLocationIdIfNotSelectedByUser(app, locations)
        // The time zones of the locations are written to venue settings each time locations are
        // saved.
        VenueSettings.with(app).writeLocationTimezones(locations)
    }

    /**
     * Uses cached locations when possible. It completes empty, without an error, when no location
     * has that id.
     */
    fun getVenueLocation(locationId: Int): Maybe<VenueLocation> {
        return getLocations(false)
                .flatMapIterable { it }
                .filter { it.locationId == locationId }
                .firstElement()
    }

    fun getVenueLocationFromServer(locationId: Int): Flowable<VenueLocation> {
        return venueApi.getVenueLocation(locationId)
    }

    fun getSelectedVenueLocation(): Maybe<VenueLocation> {
        // Only the first selected id is used. A later change of location does not re-run this
        // Maybe.
        return selectedLocationId.firstElement().flatMap { this.getVenueLocation(it) }
    }

    /**
     * Unlike getSelectedVenueLocation, a missing id or a missing location fails with "Missing
     * Location". Any other upstream error, such as a network failure, is also replaced by that
     * same error.
     */
    fun selectedVenueLocation(): Single<VenueLocation> {
        return selectedLocationId
                .flatMap { getVenueLocation(it).toFlowable() }
                .firstOrError()
                .onErrorResumeNext { throw ErrorInfo(ErrorOrigin.CUSTOM, "Missing Location", "No location selected") }
    }

    fun selectVenueLocation(locationId: Int) {
        // The id is persisted before the event is sent. Listeners that read the stored selection
        // when the event arrives see the new id.
        PersistenceUtil.selectVenueLocationId(app, locationId)
        RxBus.instance().send(VenueLocationChangedEvent(locationId))
    }

    fun getUserVenueList(email: String): Flowable<List<VenueListItem>> {
        return venueApi.getUserVenueList(email)
    }

    fun getVenueList(longitude: Double, latitude: Double): Flowable<List<VenueListItem>> {
        return venueApi.getVenueList(longitude, latitude).toFlowable()
    }

    /** With no venue chosen yet, the network of the venue getIsNetwork asks about. */
    fun getVenueNetwork(): Single<VenueNetwork>  {
        return venueApi.getVenueNetwork(if (isVenueSelected) venueId else 24773)
    }

    /**
     * Takes the first selected location id and fails with "Missing Location" if there is none. It
     * then asks the homepage repository for groups for that location and the current venue id.
     */
    fun getHomepageForSelectedVenueLocation(): Flowable<List<Group>> {
        return selectedLocationId
                .firstOrError()
                .onErrorResumeNext { throw ErrorInfo(ErrorOrigin.CUSTOM, "Missing Location", "No location selected") }
                .toFlowable()
                .flatMap { homepageGQL.getGroups(it, venueId).toFlowable() }
    }

    /**
     * Stores the groups under the current selected location and passes them through unchanged, so
     * this can be chained right after a fetch.
     */
    fun saveCachedHomepageForSelectedVenueLocation(groups: List<Group>): Flowable<List<Group>> {
        return selectedLocationId
                .firstOrError()
                .onErrorResumeNext { throw ErrorInfo(ErrorOrigin.CUSTOM, "Missing Location", "No location selected") }
                .toFlowable()
                .map {
                    homepageCache.putGroups(it, groups)
                    groups
                }
    }

    /**
     * Reads only the in-memory homepage cache for the selected location. It makes no network
     * request.
     */
    fun getCachedHomepageForSelectedVenueLocation(): Flowable<List<Group>> {
        return selectedLocationId
                .firstOrError()
                .onErrorResumeNext { throw ErrorInfo(ErrorOrigin.CUSTOM, "Missing Location", "No location selected") }
                .toFlowable()
                .flatMap { homepageCache.getGroups(it).toFlowable() }
    }

    /**
     * Filters are kept per resource type, and a null type uses the key "". If invalidateCache is
     * false, the disk copy wins when present. Otherwise the GraphQL result is used and saved to
     * disk.
     */
    fun getWorkspaceFilters(resourceTypeId: String?, invalidateCache: Boolean): Flowable<FilterSettings> {
        return selectedLocationId
                .firstOrError()
                .onErrorResumeNext { throw ErrorInfo(ErrorOrigin.CUSTOM, "Missing Location", "No location selected") }
                .toFlowable()
                .flatMap {
                    val diskData = venueDiskCache.getResourceFilters(resourceTypeId
                            ?: "")
                            .doOnNext { venueDiskCache.saveResourceFilters(it, resourceTypeId ?: "") }

                    // The location filter is the selected id as a string. A null resourceTypeId
                    // leaves the type filter out. An empty string is still sent as a one-item
                    // list.
                    val query = ResourceFiltersQuery(venueId.toString(),
                            com.apollographql.apollo3.api.Optional.presentIfNotNull(selectedLocationId.blockingFirst().toString()),
                            if (resourceTypeId == null) com.apollographql.apollo3.api.Optional.absent() else com.apollographql.apollo3.api.Optional.present(arrayListOf(resourceTypeId)))
                    val apiData = apollo.query(query).rxSingle()
                            .withDefaultThreading()
                            .map {
                                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                                val resourceFilters = it.data?.resourceFilters
                                if (resourceFilters != null) {
                                    val quantities = ArrayList<Int>()
                                    val prices = ArrayList<Int>()
                                    for (resourceType in resourceFilters.resource_type_groups) {
                                        prices.add(resourceType.quantity)
                                    }
                                    // Capacities are copied into quantities as they are, in server
                                    // order.
                                    quantities.addAll(resourceFilters.capacity)
                                    val pricePerHour = resourceFilters.price_hour
                                    val amenities = ArrayList<Amenity>()
                                    var imageURL = ""
                                    for (amenity in resourceFilters.amenities) {
                                        // An amenity with no image gets an empty URL instead of
                                        // null.
                                        imageURL = amenity.image ?: ""
                                        // The string amenity id is turned into an Int through
                                        // AppUtil.parseStringToInt.
                                        amenities.add(Amenity(AppUtil.parseStringToInt(amenity.amenity_id), amenity.name, imageURL))
                                    }
                                    val timeSlots = resourceFilters.time_slots.map { it.timeWithinWeekDaysFragment }
                                    val timeWithinWeekDaysFragment = resourceFilters.time_within_week_days.map { it.timeWithinWeekDaysFragment }
                                    val filter = FilterSettings(quantities, prices, pricePerHour, amenities, timeSlots, timeWithinWeekDaysFragment)
                                    // The built filters are saved under the same key that diskData
                                    // reads. The next call without invalidateCache then returns
                                    // them with no request.
                                    venueDiskCache.saveResourceFilters(filter, resourceTypeId
                                            ?: "")
                                    return@map filter
                                } else {
                                    throw ErrorInfo(ErrorOrigin.CUSTOM, "Filters Error", "Unable to load resource filters")
                                }
                            }
                            .onErrorResumeNext { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
                            .toFlowable()
                    val result = if (invalidateCache) {
                        apiData
                    } else {
                        Flowable.concat(diskData,
                                apiData).take(1)
                    }
                    return@flatMap result.withDefaultThreading()
                }
    }

    /**
     * Runs the same canvas query as getCanvasInfo but returns the list. It does not touch
     * hasTabCanvas.
     */
    fun getCanvasList(): Single<List<CanvasInfoQuery.AppCanvase>> {
        val query = CanvasInfoQuery(venueId.toString())
        return apollo.query(query).rxSingle()
                .withDefaultThreading()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    val appCanvases = it.data?.appCanvases ?: emptyList()
                    val list = ArrayList<CanvasInfoQuery.AppCanvase>()
                    // Hidden members get an empty list, and that empty list still replaces the
                    // cache contents.
                    if (APIAuthService.getMemberStatus(PrilatiaApplication.getAppContext()) != Member.MemberStatus.HIDDEN_MEMBER) {
                        for (queryItem in appCanvases) {
                            if (queryItem != null) {
                                list.add(queryItem)
                            }
                        }
                    }
                    canvasMemoryCache.putCanvases(list.toList())
                    list.toList()
                }
                .onErrorResumeNext { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
    }

    /**
     * Each optional id is sent only when it is positive. For example, memberId 0 or null becomes
     * Absent, while memberId 12 is sent as "12". The token is sent only if it is non-null and
     * AppUtil.isNull rejects it. The device id, platform, trimmed app version, package name and OS
     * version are always sent.
     */
    fun mobileAppCheck(userId: Int?, authToken: String?, memberId: Int?, locationId: Int?, organizationId: Int?): Flowable<MobileAppCheckInfo> {
        val deviceInfo = DeviceInformation(app)
        val query = MobileAppCheckQuery(
                if (userId != null && userId > 0) com.apollographql.apollo3.api.Optional.Present(userId.toString()) else com.apollographql.apollo3.api.Optional.Absent,
                if (authToken != null && !AppUtil.isNull(authToken)) com.apollographql.apollo3.api.Optional.Present(authToken) else com.apollographql.apollo3.api.Optional.Absent,
                if (memberId != null && memberId > 0) com.apollographql.apollo3.api.Optional.Present(memberId.toString()) else com.apollographql.apollo3.api.Optional.Absent,
                if (locationId != null && locationId > 0) com.apollographql.apollo3.api.Optional.Present(locationId.toString()) else com.apollographql.apollo3.api.Optional.Absent,
                if (organizationId != null && organizationId > 0) com.apollographql.apollo3.api.Optional.Present(organizationId.toString()) else com.apollographql.apollo3.api.Optional.Absent,
                com.apollographql.apollo3.api.Optional.Present(deviceInfo.deviceId),
                com.apollographql.apollo3.api.Optional.Present(MobileAppPlatform.ANDROID),
                com.apollographql.apollo3.api.Optional.Present(deviceInfo.trimmedAppVersion()),
                com.apollographql.apollo3.api.Optional.Present(deviceInfo.packageName),
                com.apollographql.apollo3.api.Optional.Present(deviceInfo.osVersion))
        return apollo.query(query).rxSingle()
                .map {
                    ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                    // A response with no mobileAppCheck object fails with "Status Check Failed"
                    // instead of yielding partial info.
                    val status = it.data?.mobileAppCheck ?: throw ErrorInfo(ErrorOrigin.CUSTOM, "Status Check Failed", "Unable to perform mobile app status check")
                    // Copies each status field into MobileAppCheckInfo without changing it. The
                    // arguments are in the constructor's positional order.
                    return@map MobileAppCheckInfo(status.message,
                            status.message_screen,
                            status.message_title,
                            status.message_canvas_url,
                            status.message_dismissible,
                            status.message_link_to,
                            status.message_link_text,
                            status.message_do_not_repeat_until,
                            status.should_authenticate,
                            status.should_select_organization,
                            status.should_select_location)
                }
                .onErrorReturn { throw ErrorHandling.parseGraphQueryError(it, query.name(), query.toString(), query.document()) }
                .withDefaultThreading()
                .toFlowable()
    }
}
