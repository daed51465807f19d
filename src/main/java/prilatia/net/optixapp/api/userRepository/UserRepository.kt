/*
 * Gives callers one entry point for user, check-in, profile and account operations, and routes
 * each call to a Retrofit-based UserAPI, a UserAPI_NonRetrofit wrapper, the Apollo GraphQL client,
 * or a local organization store. Every GraphQL method here follows the same chain: it builds the
 * operation with venueManager.venueId as a string, runs it through rxSingle and
 * withDefaultThreading, and in map first calls throwIfHaveErrors and then shapes the data. An
 * onErrorResumeNext step then rethrows a parsed error. Auth and venue values are read when the
 * operation is built, not when it is subscribed. The check-in screens chain these calls:
 * checkInStatus, then checkInValidate for the message and account, then checkIn with that account
 * id, or checkOut.
 */
package prilatia.net.optixapp.api.userRepository

import android.graphics.Bitmap

import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Optional.Companion.presentIfNotNull
import com.apollographql.apollo3.rx3.rxSingle

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

import kotlin.math.roundToInt

import retrofit2.Retrofit

import prilatia.net.optixapp.CheckinCommitMutation
import prilatia.net.optixapp.CheckinDraftQuery
import prilatia.net.optixapp.CheckinStatusQuery
import prilatia.net.optixapp.CheckoutCommitMutation
import prilatia.net.optixapp.GetAccountContractsQuery
import prilatia.net.optixapp.GetMeQuery
import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UpdateUserAccountMutation
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIUserService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.authUser.AuthManager
import prilatia.net.optixapp.authUser.model.CheckIn
import prilatia.net.optixapp.authUser.model.UserNotification
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.DeviceInformation
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.features.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.features.bookings.activity.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.features.login.model.LoginUserStatus
import prilatia.net.optixapp.features.survey.SurveyQuestion
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.features.teams.model.Skill
import prilatia.net.optixapp.type.UnitType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoForGraphqlExtensions
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.utilities.errorHandling.ErrorType
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * The retrofit argument is not stored; it is used only to build userApi. apollo is public, so
 * callers can run their own operations on the same client.
 */
class UserRepository(
    private val app: PrilatiaApplication,
    retrofit: Retrofit,
    private val auth: AuthManager,
    private val venueManager: VenueManager,
    val apollo: ApolloClient,
) {

    /**
     * Built from APIUserService and APIAuthService around the application; the profile, member,
     * settings and social-login calls below go through this instance.
     */
    private val userApiNonRetrofit: UserAPI_NonRetrofit =
        UserAPI_NonRetrofit(APIUserService(app), APIAuthService(app))
    private val userApi = UserAPI(retrofit, app, auth, venueManager)
    /**
     * Only getOrganization reads or writes this store.
     */
    private val localDataStore = UserLocalDataStore()

    fun isLoggedIn(): Boolean = auth.isLoggedIn()

    /**
     * Flowable.just evaluates auth.userId() when this method is called, so the stream emits that
     * one value and does not follow a later login or logout.
     */
    fun getUserId(): Flowable<Int> = Flowable.just(auth.userId())

    /**
     * Like getUserId, this emits a single snapshot of the auth user taken at call time.
     */
    fun getUser(): Flowable<Optional<User>> = Flowable.just(Optional.of(auth.authUser()))

    /**
     * A true flag adds the resource to favorites and a false flag removes it; both branches return
     * the API's Single unchanged.
     */
    fun setResourceFavorite(resourceId: Int, favorite: Boolean): Single<Boolean> {
        return if (favorite) {
            userApi.addUserFavoriteResource(resourceId)
        } else {
            userApi.removeUserFavoriteResource(resourceId)
        }
    }

    /**
     * Local login state is checked before any network call. When logged out, the result is an
     * UNAUTHORIZED ErrorInfo with CUSTOM origin and nothing is sent.
     */
    fun updateDeviceInfo(info: DeviceInformation): Single<DeviceInformation> {
        if (isLoggedIn()) {
            // The server's reply is dropped and the passed info is emitted instead, so
            // userNotification reads the deviceId from the local DeviceInformation. Throwing
            // inside onErrorResumeNext turns the failure into the parsed error.
            return userApi.updateDeviceInformation(info)
                .map { info }
                .onErrorResumeNext { error -> throw ErrorHandling.parseError(error) }
        }

        return Single.error(
            ErrorInfo(
                ErrorType.UNAUTHORIZED,
                ErrorOrigin.CUSTOM,
                null,
                "User not logged in locally"
            )
        )
    }

    fun obtainSurveyQuestion(): Maybe<SurveyQuestion> = userApi.obtainSurveyQuestion()

    fun answerSurveyQuestion(
        question: SurveyQuestion,
        answer1: String,
        answer2: String,
        declined: Boolean
    ): Single<Boolean> = userApi.answerSurveyQuestion(
        question,
        answer1,
        answer2,
        declined
    )

    /**
     * The query is filtered by the current venue and the single locationId. The result only
     * records whether the user has any active check-ins there.
     */
    fun checkInStatus(locationId: Int) : Flowable<CheckIn>{
        val query = CheckinStatusQuery(venueManager.venueId.toString(), presentIfNotNull(arrayListOf(locationId.toString())))
        return apollo.query(query).rxSingle().withDefaultThreading()
            .map {
                // GraphQL errors in an otherwise successful response are thrown here, so
                // onErrorResumeNext below turns them into the logged, parsed error like transport
                // failures.
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)

                // The safe-call chain makes missing data, me, user or active_checkins count as not
                // checked in. For example, one active check-in gives checkedIn true and an empty
                // list gives false.
                return@map if (!it.data?.me?.user?.active_checkins.isNullOrEmpty()){
                    CheckIn(locationId, true, null, null, null, venueManager.venueId, null)
                }else{
                    CheckIn(locationId, false, null, null, null, venueManager.venueId, null)
                }
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphQueryErrorAndLog(app, LogEvents.CHECK_IN_STATUS_FAILED, cause, query.name(), query.toString(), query.document())
            }
            .toFlowable()
    }

    /**
     * Asks the server for a check-in draft and returns a CheckIn whose checkedIn flag is the
     * inverse of the input's. It carries display texts and the paying account id when a payment
     * option exists.
     */
    fun checkInValidate(checkIn: CheckIn): Single<CheckIn> {
        val query = CheckinDraftQuery(venueManager.venueId.toString(), presentIfNotNull(checkIn.locationId.toString()), presentIfNotNull(auth.userId().toString()))
        return apollo.query(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                // A missing or empty payment list, or no selected venue location, skips the
                // message building and returns a bare toggle with no account.
                val isNewCheckIn = it.data?.checkinDraft?.available_payments.isNullOrEmpty() || VenueLocation.getSelectedVenueLocation(app) == null
                if (!isNewCheckIn) {
                    // Only the first available payment is used. The !! chain relies on
                    // isNewCheckIn being false, which means the list had at least one entry.
                    val draft = it.data!!.checkinDraft!!.available_payments!![0].paymentFragment
                    val selectedVenueLocation = VenueLocation.getSelectedVenueLocation(app)!!
                    // When no venue is loaded, the currency is formatted with an empty symbol.
                    val priceSymbol = APIVenueService.venue?.currencySymbol ?: ""
                    val formattedTotal = AppUtil.formatCurrency(priceSymbol, draft.total.toFloat())
                    var allowanceTxt = ""
                    var messageTxt = ""
                    // Decides between personal-invoice wording and team-invoice wording, where the
                    // team wording inserts the account name.
                    val isAccountMember = Account.AccountType.fromString(draft.account.accountFragment.type) == Account.AccountType.MEMBER

                    // The branches are tried in order and the first match wins. Total 12 with
                    // allowance_used 2 takes the overuse branch and also sets allowanceTxt. Total
                    // 12 with no allowance takes the second branch. Total 0 with an unlimited
                    // allowance gives the plain "check in to" text. Total 0 with 1.5 hours used
                    // gives an allowance-usage text.
                    when {
                        draft.total > 0 && draft.allowance_used != null && draft.allowance_used!! > 0 -> {
                            allowanceTxt = app.getString(R.string.CheckIn_allowance_overuse)
                            messageTxt = if (isAccountMember)
                                app.getString(R.string.CheckIn_x_will_be_added_to_your_personal_invoice, formattedTotal)
                            else
                                app.getString(R.string.CheckIn_x_will_be_added_to_x_team_invoice, formattedTotal, draft.account.accountFragment.name)
                        }
                        draft.total > 0 -> messageTxt = if (isAccountMember)
                            app.getString(R.string.CheckIn_x_will_be_added_to_your_personal_invoice, formattedTotal)
                        else
                            app.getString(R.string.CheckIn_x_will_be_added_to_x_team_invoice, formattedTotal, draft.account.accountFragment.name)
                        draft.unlimited_allowance -> messageTxt = app.getString(R.string.CheckIn_check_in_to_x, selectedVenueLocation.name)
                        // An allowance_used of exactly 0.0 skips this branch and falls through to
                        // the plain check-in text.
                        draft.allowance_used != null && draft.allowance_used != 0.0 ->{
                            // With no allowance unit, messageTxt stays an empty string; no
                            // fallback text is set.
                            if (draft.allowance_unit != null) {
                                when (draft.allowance_unit!!.priceUnitFragment.type ) {
                                    UnitType.HOURS -> {
                                        // Hours are turned into whole minutes before formatting.
                                        // For example, 1.25 hours times 60 gives 75, and 1.26
                                        // gives 75.6, which rounds to 76.
                                        val allowanceUsed = AppUtil.durationLongString(app, (draft.allowance_used!! * 60).roundToInt())
                                        messageTxt = app.getString(R.string.CheckIn_allowance_usage_x, allowanceUsed)
                                    }
                                    UnitType.CURRENCY -> {
                                        val symbol = draft.allowance_unit!!.priceUnitFragment.currency_symbol
                                        // A null currency symbol on the unit is formatted as an
                                        // empty prefix.
                                        val allowanceUsed = AppUtil.formatCurrency(symbol ?: "", draft.allowance_used!!.toFloat())
                                        messageTxt = app.getString(R.string.CheckIn_allowance_usage_x, allowanceUsed)
                                    }
                                    UnitType.CUSTOM, UnitType.USES, UnitType.UNKNOWN -> {
                                        // The Double's text form, such as "2.0", is passed to
                                        // removeAllTrailingZeros before being shown.
                                        val allowanceUsed = AppUtil.removeAllTrailingZeros("${draft.allowance_used}")
                                        val pluralUnitname = draft.allowance_unit!!.priceUnitFragment.name_plural
                                        val singleUnitname = draft.allowance_unit!!.priceUnitFragment.name
                                        // Only a usage of exactly 1.0 takes the singular unit
                                        // name. Values such as 0.5 or 2.0 take the plural name.
                                        messageTxt = if (draft.allowance_used == 1.0)
                                            app.getString(R.string.CheckIn_allowance_usage_x_unit, allowanceUsed, singleUnitname)
                                        else
                                            app.getString(R.string.CheckIn_allowance_usage_x_unit, allowanceUsed, pluralUnitname)
                                    }
                                    else -> {}
                                }
                            }
                        }
                        else -> messageTxt = app.getString(R.string.CheckIn_check_in_to_x, selectedVenueLocation.name)
                    }
                    // The success event is sent on both paths, keyed by the location id only.
                    AmplitudeAnalytics.trackEvent(app, LogEvents.CHECK_IN_VALIDATE_SUCCESS, hashMapOf("location" to checkIn.locationId))
                    // The draft's account_id is returned so that the caller can pass it to
                    // checkIn(locationId, accountId) when committing.
                    return@map CheckIn(checkIn.locationId, !checkIn.checkedIn, allowanceTxt, messageTxt, null, venueManager.venueId, draft.account.accountFragment.account_id)
                } else {
                    AmplitudeAnalytics.trackEvent(app, LogEvents.CHECK_IN_VALIDATE_SUCCESS, hashMapOf("location" to checkIn.locationId))
                    // With no payment or no selected location, the result has no texts and no
                    // account id.
                    return@map CheckIn(checkIn.locationId, !checkIn.checkedIn, null, null, null, venueManager.venueId, null)
                }
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphQueryErrorAndLog(app, LogEvents.CHECK_IN_VALIDATE_FAILED, cause, query.name(), query.toString(), query.document())
            }
    }

    /**
     * Commits a check-in at the venue currently selected in venueManager.
     */
    fun checkIn(locationId: Int, accountId: String?): Flowable<CheckIn>{
        return checkIn(venueManager.venueId, locationId, accountId)
    }

    /**
     * presentIfNotNull leaves accountId absent from the mutation when it is null, and otherwise
     * sends it as given.
     */
    fun checkIn(venueId: Int, locationId: Int, accountId: String?): Flowable<CheckIn> {
        val query = CheckinCommitMutation(venueId.toString(), presentIfNotNull(locationId.toString()), presentIfNotNull(auth.userId().toString()), presentIfNotNull(accountId))
        return apollo.mutation(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                // The response payload is not read. Success is reported as checkedIn true with no
                // texts or account.
                return@map CheckIn(locationId, true, null, null, null, venueManager.venueId, null)
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphMutationErrorAndLog(app, LogEvents.CHECK_IN_FAILED, cause, query.name(), query.toString(), query.document())
            }
            .toFlowable()
    }

    /**
     * Mirrors checkIn without an account id. Success yields checkedIn false, and failures are
     * logged under CHECK_IN_CANCEL_FAILED.
     */
    fun checkOut(locationId: Int) : Flowable<CheckIn>{
        val query = CheckoutCommitMutation(venueManager.venueId.toString(), presentIfNotNull(locationId.toString()), presentIfNotNull(auth.userId().toString()))
        return apollo.mutation(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                return@map CheckIn(locationId, false, null, null, null, venueManager.venueId, null)
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphMutationErrorAndLog(app, LogEvents.CHECK_IN_CANCEL_FAILED, cause, query.name(), query.toString(), query.document())
            }
            .toFlowable()
    }

    /**
     * Device information is registered first, so a logged-out user gets the UNAUTHORIZED error and
     * getUserUpdates is never called. Otherwise the updates are requested with the local device
     * id.
     */
    fun userNotification(): Flowable<UserNotification> {
        return updateDeviceInfo(DeviceInformation(app))
            .flatMap { deviceInfo ->
                return@flatMap userApi.getUserUpdates(deviceInfo.deviceId)
            }
            .toFlowable()
    }

    /**
     * Emits the cached organization and the remote one as they arrive. The remote value is
     * whatever saveOrganization emits after storing it.
     */
    fun getOrganization(teamId: Int) : Flowable<Organization> {
        //Load organization with the specific id from local data store
        val localFlow = localDataStore.getOrganization(teamId)

        //Load organization from remote data store
        val remoteFlow = userApi.getOrganization(teamId.toString())
            .toFlowable()
            //Save the organization to local data store
            .flatMap {
                // Each remote result is written to the local store before it reaches the merged
                // stream.
                return@flatMap localDataStore.saveOrganization(it)
            }

        //Return the merged values, distinct any similar values
        return Flowable.mergeDelayError(localFlow, remoteFlow).distinctUntilChanged()
    }


    /**
     * Passes straight through to userApi. No withDefaultThreading is applied here, unlike
     * getMemberExistsByEmail below.
     */
    fun getUserStatusByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        return userApi.getUserStatusByEmail(loginUserStatus, email);
    }

    /**
     * The Single from userApi is turned into a Flowable, and then the default threading is
     * applied.
     */
    fun getMemberExistsByEmail(venueId: Int, email: String): Flowable<Boolean> {
        return userApi.getMemberExistsByEmail(venueId, email)
            .toFlowable()
            .withDefaultThreading()
    }

    /**
     * The lookup goes through the non-Retrofit API, while getUserStatusByEmail uses the Retrofit
     * one for the same kind of query.
     */
    fun getUserByEmail(loginUserStatus: LoginUserStatus, email: String): Flowable<LoginUserStatus> {
        return userApiNonRetrofit.getUserByEmail(loginUserStatus, email)
            .withDefaultThreading()
    }

    /**
     * Wraps the non-Retrofit user detail call with the default threading.
     */
    fun getUserDetail(userId: Int): Flowable<UserDetail> {
        return userApiNonRetrofit.getUserDetail(userId)
            .withDefaultThreading()
    }

    fun updateUserInfo(
        firstname: String,
        lastname: String,
        city: String,
        phone: String,
        company: String,
        title: String
    ): Flowable<Boolean> {
        // All six fields are forwarded in the same order. The stream emits the API's Boolean
        // result.
        return userApiNonRetrofit.updateUserInfo(
            firstname,
            lastname,
            city,
            phone,
            company,
            title
        )
            .withDefaultThreading()
    }

    /**
     * A null socialLoginUserInfo is forwarded unchanged; this method does not check it.
     */
    fun loginWithSocial(socialLoginUserInfo: SocialLoginUserInfo?): Flowable<User> {
        return userApiNonRetrofit.loginWithSocial(socialLoginUserInfo)
            .withDefaultThreading()
    }

    /**
     * A response with no userProfile becomes an ErrorInfo, which is then passed through
     * parseGraphQueryError like other failures. No LogEvents key is given, unlike the check-in
     * calls.
     */
    fun getUserProfile(userId: Int): Single<GetUserProfileQuery.UserProfile> {
        val query = GetUserProfileQuery(venueManager.venueId.toString(), userId.toString())
        return apollo.query(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                it.data?.userProfile ?: throw ErrorInfo(ErrorOrigin.GRAPHQL, message = "Profile not found", userMessage = "Unable to load user profile")
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphQueryError(cause, query.name(), query.toString(), query.document())
            }
    }

    /**
     * Follows the same pattern as getUserProfile. A null me field is reported with the same
     * "Profile not found" message.
     */
    fun getMe(): Single<GetMeQuery.Me> {
        val query = GetMeQuery(venueManager.venueId.toString())
        return apollo.query(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                it.data?.me ?: throw ErrorInfo(ErrorOrigin.GRAPHQL, message = "Profile not found", userMessage = "Unable to load user profile")
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphQueryError(cause, query.name(), query.toString(), query.document())
            }
    }

    /**
     * Returns the userApi Flowable as it is, without adding threading.
     */
    fun getMember(memberId: Int, includeStatus: Boolean): Flowable<Member> {
        return userApi.getMember(memberId, includeStatus)
    }

    /**
     * memberStatus and listOnDirectory are passed as Ints exactly as given.
     */
    fun updateMember(memberId: Int, memberStatus: Int, listOnDirectory: Int): Flowable<Member> {
        return userApiNonRetrofit.updateMember(memberId, memberStatus, listOnDirectory)
            .withDefaultThreading()
    }

    /**
     * Wraps the non-Retrofit settings fetch with the default threading.
     */
    fun getNotificationSettings(): Flowable<NotificationSettings> {
        return userApiNonRetrofit.getNotificationSettings()
            .withDefaultThreading()
    }

    /**
     * The emitted Int comes directly from updateNotificationSettings and is not interpreted here.
     */
    fun updateNotificationSettings(
        notificationTypeId: Int,
        status: NotificationSettingItem.NotificationStatus
    ): Flowable<Int> = userApiNonRetrofit.updateNotificationSettings(notificationTypeId, status)
        .withDefaultThreading()


    /**
     * Sends the whole UserDetail object in one call.
     */
    fun updateExtendedUserProfile(userDetail: UserDetail): Flowable<Boolean> =
        userApiNonRetrofit.updateExtendedUserProfile(userDetail)
            .withDefaultThreading()

    /**
     * The mutation returns a list of updated accounts, and only its first element is emitted. For
     * example, two entries yield the first, and a null or empty list yields the "Profile not
     * found" error.
     */
    fun updateUserAccount(memberId: Int, primaryLocationId: Int): Single<UpdateUserAccountMutation.AccountUpdate> {
        val query = UpdateUserAccountMutation(venueManager.venueId.toString(), memberId.toString(), primaryLocationId.toString())
        return apollo.mutation(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)
                val userAccount = it.data?.accountUpdate
                if (userAccount.isNullOrEmpty()){
                    throw ErrorInfo(ErrorOrigin.GRAPHQL, message = "Profile not found", userMessage = "Unable to load user profile")
                }
                // The !! relies on the isNullOrEmpty check above having thrown for null or empty
                // data.
                it.data!!.accountUpdate[0]
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphMutationError(cause, query.name(), query.toString(), query.document())
            }
    }

    /**
     * Forwards the Bitmap to the non-Retrofit upload call with the default threading.
     */
    fun setProfilePic(bitmap: Bitmap): Flowable<Boolean> =
        userApiNonRetrofit.setProfilePic(bitmap)
            .withDefaultThreading()


    /**
     * Only groups that have at least one property are kept. For example, groups A with 3
     * properties, B with null and C with an empty list give [A], in the original order.
     */
    fun getCustomPropertyGroups(
        venueId: Int,
        referenceType: String,
        referenceId: Int,
        isPublic: Boolean,
        isRequired: Boolean?
    ): Flowable<List<PropertyGroup>> =
        userApi.getCustomPropertyGroups(
            venueId,
            referenceType,
            referenceId,
            isPublic,
            isRequired
        )
            .map {
                val propertyGroups = ArrayList<PropertyGroup>()

                it.forEach { propertyGroup ->
                    if (propertyGroup.properties != null && propertyGroup.properties!!.isNotEmpty()) {
                        propertyGroups.add(propertyGroup)
                    }
                }

                // toList hands back a read-only copy of the filtered list.
                return@map propertyGroups.toList()
            }
            .toFlowable()


    /**
     * The option ids and the text values are sent as two separate lists for the same property.
     */
    fun setCustomProperty(
        propertyId: Int,
        referenceId: Int,
        propertyOptionList: ArrayList<Int>,
        valueList: ArrayList<String>
    ): Flowable<Boolean> =
        userApi.setCustomProperty(propertyId, referenceId, propertyOptionList, valueList)
            .toFlowable()

    /**
     * addSearch defaults to true when callers pass only the search text.
     */
    fun searchUserSkills(search: String, addSearch: Boolean = true): Flowable<List<Skill>> =
        userApi.searchUserSkills(search, addSearch)
            .toFlowable()

    /**
     * Converts the API's Single into a Flowable without adding threading.
     */
    fun agreeToCustomTerms(venueId: Int, memberId: Int): Flowable<Boolean> =
        userApi.agreeToCustomTerms(venueId, memberId).toFlowable()

    /**
     * Each user is mapped to a new ContactItem, so the result has the same length and order as the
     * search results.
     */
    fun searchMember(search: String): Flowable<ArrayList<ContactItem>> =
        userApi.searchMember(search).map { userList ->
            val contactItemList = arrayListOf<ContactItem>()

            // Every search result is tagged PRILATIA_CONTACTS, and its id and contact fields are
            // copied one to one.
            userList.forEach { user ->
                val contactItem = ContactItem()
                contactItem.type = ContactItemType.PRILATIA_CONTACTS
                contactItem.firstname = user.firstname
                contactItem.lastname = user.lastname
                contactItem.emailAddress = user.email
                contactItem.imagePath = user.imagePath
                contactItem.phoneNumber = user.phone
                contactItem.userId = user.userId
                contactItemList.add(contactItem)
            }

            return@map contactItemList
        }

    /**
     * The recaptcha token is forwarded with the signup fields; nothing here validates it.
     */
    fun signupUser(
        email: String,
        name: String,
        surname: String,
        password: String,
        recaptchaToken: String
    ): Single<User> =
        userApi.signupUser(email, name, surname, password, recaptchaToken)

    /**
     * Unlike signupUser, this call takes no recaptcha token.
     */
    fun completeRegistration(email: String, name: String, surname: String, password: String): Single<User> =
        userApi.completeRegistration(email, name, surname, password)

    /**
     * A missing me, user or account_contracts becomes an empty list rather than an error.
     */
    fun getAccountContracts(): Single<ArrayList<AccountContract>> {
        val query = GetAccountContractsQuery(venueManager.venueId.toString())
        return apollo.query(query).rxSingle().withDefaultThreading()
            .map {
                ErrorInfoForGraphqlExtensions.throwIfHaveErrors(app, it)

                val accounts = it.data?.me?.user?.account_contracts ?: arrayListOf()
                val accountFilter = arrayListOf<AccountContract>()

                // Each contract fragment is converted in order, with no filtering, despite the
                // list's name.
                accounts.forEach { account_contract ->
                    accountFilter.add(AccountContract.fromQueryAccountContractsFragment(account_contract.accountContractFragment))

                }
                return@map accountFilter
            }
            .onErrorResumeNext { cause ->
                throw ErrorHandling.parseGraphQueryError(cause, query.name(), query.toString(), query.document())
            }
    }
}
