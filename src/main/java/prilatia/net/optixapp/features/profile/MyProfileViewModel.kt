/*
 * Drives the profile screen. It reads the signed-in user once at construction, then loads, edits
 * and reloads profile data through the user and venue repositories, and pushes results to
 * whichever view is attached. Each load and edit runs as an Rx chain whose subscription is held in
 * one CompositeDisposable, which is cleared when the view detaches. Loading combines the user
 * detail with the custom property groups, stores them as profileInfo, then overlays the member's
 * home location and teams. Edits call the repository, re-read the changed data and set hasChanged,
 * then either patch profileInfo in place or rerun the full load.
 */
package prilatia.net.optixapp.features.profile

import android.graphics.Bitmap

import androidx.fragment.app.DialogFragment

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.api.venueRepository.VenueRepository
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.analytics.LogEvents
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.utilities.rx.RxUtils

class MyProfileViewModel(private val app: PrilatiaApplication, private val memberId: Int,
                         private val isPublic: Boolean, private val userRepository: UserRepository, private val venueRepository: VenueRepository)
  : MyProfileLifeCycle.ViewModel
{
  // Mutable holder passed to the view; later edits replace or mutate its fields in place instead
  // of building a new one.
  class ProfileInfo(var customPropertyGroups : List<PropertyGroup>, var userDetail : UserDetail)

  private var view: MyProfileLifeCycle.View? = null
  private var user : User
  // Becomes true after any successful edit and is never reset in this class; the view reads it
  // through getHasChanged.
  private var hasChanged = false
  private val disposable = CompositeDisposable()
  // Null until the first load succeeds. Edits made before that still send their update, but their
  // success path skips the view refresh.
  private var profileInfo : ProfileInfo? = null

  init
  {
    // blockingFirst blocks the constructing thread until the repository emits its first value.
    val userOptional = userRepository.getUser().blockingFirst()

    // A missing user becomes userId -1, which onViewAttached checks to close the screen.
    if (userOptional.get() == null)
    {
      // Placeholder so that `user` is always initialised; the error is shown once a view attaches.
      user = User(-1)
    } else
    {
      user = userOptional.get()
    }
  }

  override fun onViewAttached(callback: Lifecycle.View)
  {
    // The cast throws if the attached view does not implement MyProfileLifeCycle.View.
    this.view = callback as MyProfileLifeCycle.View
    if (user.userId == -1) view?.finishWithError("No user found. Please log in again.")
  }

  override fun onViewDetached()
  {
    // Runs before the view is dropped, so pending chains are cancelled rather than left to call
    // back into a screen that is gone.
    RxUtils.clear(disposable)
    view = null
  }

  override fun getUser(): User { return user }
  override fun getHasChanged(): Boolean { return hasChanged }

  override fun getProfileInfo()
  {
    view?.showRefreshing(true, false)
    // zipWith pairs the first detail with the first group list, and a failure of either goes to
    // the error callback. The groups use the stored user's memberId, while getMember below uses
    // the constructor's memberId.
    disposable.addAll(userRepository.getUserDetail(this.user.userId)
        .zipWith(userRepository.getCustomPropertyGroups(venueRepository.venueId, "venues_members", getUser().memberId, isPublic, null),
          { userDetail, customPropertyGroups -> ProfileInfo(customPropertyGroups, userDetail) })
        .flatMap {
          // Saved here because the success callback only receives the member, not the zipped
          // result.
          this.profileInfo = it
          userRepository.getMember(memberId, true)
        }
        .withDefaultThreading()
        .subscribe({ member->
            view?.showRefreshing(false, false)
            // The member's numeric id is stored as text on the detail, so a homeLocationId of 7
            // becomes "7".
            profileInfo?.userDetail?.homeLocationId = member.homeLocationId.toString()
            profileInfo?.userDetail?.teams = member.organizationArrayList
            view?.updateUserDetailListView(profileInfo!!) },
            { t ->
              view?.showRefreshing(false, false)
              val error = ErrorHandling.parseErrorAndLog(app, LogEvents.MY_PROFILE_LOAD_FAILED, t)
              view?.showError(error) }))
  }

  override fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String)
  {
    AmplitudeAnalytics.trackEvent(app, LogEvents.MY_PROFILE_UPDATE_USER_INFO)
    view?.showRefreshing(true, false)
    disposable.addAll(userRepository
        .updateUserInfo(firstname.trim(), lastname.trim(), city.trim(), phone.trim(), company.trim(), title.trim())
        .flatMap { userRepository.getUser() }
        .flatMap { user = it.orThrow; userRepository.getUserDetail(user.userId) }
        .flatMap {
          // This replaces the whole detail object, which drops the old home location and teams
          // until the member overlay below sets them again.
          profileInfo?.userDetail = it
          userRepository.getMember(memberId, true)
        }
        .withDefaultThreading()
        .subscribe({ member->
            hasChanged = true
            profileInfo?.userDetail?.homeLocationId = member.homeLocationId.toString()
            profileInfo?.userDetail?.teams = member.organizationArrayList
            profileInfo?.let { view?.updatedUserInfo(it) }
            view?.showRefreshing(false, false) },
            { t ->
              view?.showRefreshing(false, false)
              view?.showError(ErrorHandling.parseErrorAndLog(app, LogEvents.MY_PROFILE_UPDATE_FAILED, t)) }))
  }

  override fun updateExtendedUserProfile(userDetail: UserDetail)
  {
    AmplitudeAnalytics.trackEvent(app, LogEvents.MY_PROFILE_UPDATE_EXTENDED_USER_PROFILE)
    view?.showRefreshing(true, false)
    disposable.addAll(userRepository.updateExtendedUserProfile(userDetail)
        .flatMap { userRepository.getUserDetail(user.userId) }
        .flatMap {
          // Same replacement as in updateUserInfo, so the member overlay on success is needed to
          // restore the home location and teams.
          profileInfo?.userDetail = it
          userRepository.getMember(memberId, true)
        }
        .withDefaultThreading()
        .subscribe({ member->
            hasChanged = true
            profileInfo?.userDetail?.homeLocationId = member.homeLocationId.toString()
            profileInfo?.userDetail?.teams = member.organizationArrayList
            profileInfo?.let { view?.updatedUserInfo(it) }
            view?.showRefreshing(false, false) },
            { t ->
              view?.showRefreshing(false, false)
              view?.showError(ErrorHandling.parseErrorAndLog(app, LogEvents.MY_PROFILE_UPDATE_FAILED, t)) }))
  }

  override fun updateHomeLocation(dialog: DialogFragment?, userDetail: UserDetail, homeLocationId: Int)
  {
    AmplitudeAnalytics.trackEvent(app, LogEvents.MY_PROFILE_UPDATE_HOME_LOCATION)
    view?.showRefreshing(true, false)
    disposable.addAll(userRepository
        .updateUserAccount(memberId, homeLocationId)
        .withDefaultThreading()
        .subscribe({
          // Mutates the caller's detail object, but the reload below then rebuilds profileInfo
          // from the server anyway.
          userDetail.homeLocationId = homeLocationId.toString()
          view?.dismissDialog(dialog)
          this.hasChanged = true
          // The reload turns the spinner off itself when it finishes, which is why this success
          // path does not hide it.
          this.getProfileInfo()
          },
          { t ->
            view?.showRefreshing(false, false)
            view?.showError(ErrorHandling.parseErrorAndLog(app, LogEvents.MY_PROFILE_UPDATE_FAILED, t)) })
    )
  }

  override fun setProfilePic(bitmap: Bitmap)
  {
    AmplitudeAnalytics.trackEvent(app, LogEvents.MY_PROFILE_UPDATE_PIC)
    view?.showRefreshing(true, false)
    // Re-reads the user so the stored user picks up the new picture. profileInfo is not reloaded
    // here.
    disposable.addAll(userRepository
        .setProfilePic(bitmap)
        .flatMap { userRepository.getUser() }
        .withDefaultThreading()
        .subscribe({ user = it.orThrow; hasChanged = true; view?.showRefreshing(false, false) },
            { t ->
              view?.showRefreshing(false, false)
              val error = ErrorHandling.parseErrorAndLog(app, LogEvents.MY_PROFILE_UPDATE_PIC_FAILED, t)
              view?.showError(error) }
        ))
  }

  override fun setCustomProperty(dialog: DialogFragment?, property: Property, value: String)
  {
    // Wraps the trimmed single value in a one-element list.
    setCustomProperty(dialog, property, arrayListOf(value.trim()))
  }

  override fun setCustomProperty(dialog: DialogFragment?, property: Property, valuesList: ArrayList<String>)
  {
    // An empty list returns before tracking, showing the spinner or dismissing the dialog.
    if (valuesList.isEmpty())
    {
      return
    }

    AmplitudeAnalytics.trackEvent(app, LogEvents.MY_PROFILE_UPDATE_CUSTOM_PROPERTY)
    view?.showRefreshing(true, false)

    // Trims in place, so the caller's list changes too. For example, " Blue " becomes "Blue"
    // before option ids are looked up.
    for (i in valuesList.indices)
    {
      valuesList[i] = valuesList[i].trim()
    }

    disposable.addAll(userRepository
        .setCustomProperty(property.propertyId, this.user.memberId, property.getOptionIds(valuesList), valuesList)
        .withDefaultThreading()
        .subscribe({
          // The success path leaves the spinner running because getProfileInfo hides it when it
          // finishes.
          view?.dismissDialog(dialog)
          this.hasChanged = true
          this.getProfileInfo()
          },
          { t ->
            view?.showRefreshing(false, false)
            view?.showError(ErrorHandling.parseErrorAndLog(app, LogEvents.MY_PROFILE_UPDATE_FAILED, t)) }))
  }
}
