/*
 * Backs a user profile screen, starting from a User passed in the launching Intent and then
 * replacing it with fuller data from the network. loadProfileInfo fetches the profile, stores it,
 * then fetches the matching member record and hands both to the attached view. The name and image
 * getters use the fetched profile once it exists and fall back to the preloaded user before that.
 * The view must be attached before loading, because every view call uses a safe call and is simply
 * skipped while the view is null. Detaching clears pending subscriptions and drops the view.
 */
package prilatia.net.optixapp.features.profile

import android.app.Activity
import android.content.Intent

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.teams.model.Organization
import prilatia.net.optixapp.fragment.ImageSetFragment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class UserProfileViewViewModel(
    intent: Intent?,
    private val userRepository: UserRepository,
    private val venueRepository: VenueRepository
) : UserProfileViewLifeCycle.ViewModel {

    private var view: UserProfileViewLifeCycle.View? = null
    private val disposable = CompositeDisposable()
    /**
     * Construction throws IllegalArgumentException when the intent is null or carries no "User"
     * parcel, so a profile always has a starting user.
     */
    private var preloadedUser: User =
        intent?.getParcelableExtra("User") ?: throw IllegalArgumentException("Must include user")
    /**
     * Stays null until loadProfileInfo succeeds; reportUser does nothing while it is null.
     */
    private var userProfile: GetUserProfileQuery.UserProfile? = null


    private var teams: List<Organization>? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as UserProfileViewLifeCycle.View
    }

    override fun onViewDetached() {
        RxUtils.clear(disposable)
        // Callbacks that still arrive after detach then reach no view.
        view = null
    }

    override fun getUserId(): Int {
        return preloadedUser.userId
    }

    override fun replacePreloadedUser(user: User) {
        preloadedUser = user
    }

    override fun getUserName(): String {
        val user = userProfile
        // Uses the formatted name and surname from the fetched profile when present, otherwise the
        // preloaded user's fullName.
        return user?.let { AppUtil.formatUserName(user.name, user.surname) } ?: preloadedUser.fullName
    }

    override fun getLoggedInUser(): User {
        // Blocks the calling thread until the repository emits its first value.
        val user = userRepository.getUser().blockingFirst().get()
        if (user != null) {
            return user
        } else {
            view?.finishWithError("No user found. Please log in again.")
            // A placeholder with id -1 is returned after asking the view to finish, so callers
            // always get a non-null User.
            return User(-1)
        }
    }

    override fun getProfileImage(): String {
        // Falls back to the preloaded large image path when no profile or image set has been
        // fetched yet.
        val image: ImageSetFragment = userProfile?.image?.imageSetFragment ?: return preloadedUser.imageLgPath

        // Picks the largest non-blank size; for example, with xlarge_2x blank and xlarge set,
        // xlarge is returned, and an empty string is returned when every size is blank.
        return when {
            !image.xlarge_2x.isNullOrBlank() -> image.xlarge_2x
            !image.xlarge.isNullOrBlank() -> image.xlarge
            !image.large_2x.isNullOrBlank() -> image.large_2x
            !image.large.isNullOrBlank() -> image.large
            !image.thumb_2x.isNullOrBlank() -> image.thumb_2x
            !image.thumb.isNullOrBlank() -> image.thumb
            else -> ""
        }
    }

    override fun loadProfileInfo() {
        view?.showRefreshing(true, false)
        val observable = userRepository.getUserProfile(preloadedUser.userId)
            .flatMap { profile ->
                userProfile = profile
                // A member_id of "42" requests member 42; a null or non-numeric id falls back to
                // 0. firstOrError turns the first member emitted into the single result, and an
                // empty stream goes to the error callback.
                userRepository.getMember(profile.member_id?.toIntOrNull() ?: 0, true).firstOrError()
            }

        disposable.add(
            observable
                .withDefaultThreading()
                .subscribe(
                    { member ->
                        teams = member.organizationArrayList
                        view?.showRefreshing(false, false)
                        view?.updateUserDetailListView(userProfile, teams)

                    },
                    { error ->
                        view?.showRefreshing(false, true)
                        // Any failure in either request closes the screen with the error message,
                        // or an empty message if there is none.
                        view?.finishWithError(error.localizedMessage ?: "")
                    })
        )
    }

    override fun reportUser(context: Activity) {
        if (userProfile != null) {
            disposable.add(
                venueRepository.getSelectedVenueLocation()
                    .withDefaultThreading()
                    .subscribe({
                        // Opens a chat with the selected venue's host, prefilled with a report
                        // message naming this profile's user and leaving the reasons for the
                        // sender to fill in.
                        OptixNavUtils.Connect.openChat(
                            context,
                            it.host.userId,
                            AppUtil.formatUserName(it.host.name, it.host.surname),
                            it.host.roundImage,
                            true,
                            "I would like to report a member:\n - Name: ${
                                AppUtil.formatUserName(
                                    userProfile?.name ?: "",
                                    userProfile?.surname ?: ""
                                )
                            }\n - Reasons: "
                        )
                    }, {
                        view?.showRefreshing(false, false)
                        view?.showError(ErrorHandling.parseError(it))
                    })
            )
        }
    }
}
