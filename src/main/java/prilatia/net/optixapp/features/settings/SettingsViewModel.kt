/*
 * Backs the settings screen: it loads the member and the notification settings together, turns
 * them into one SettingsInfo of switch states for the view, and sends single changes back through
 * UserRepository. The view is held only between onViewAttached and onViewDetached. Every result
 * goes through view?, so a result that arrives after detach is dropped. getSettingsInfo must
 * succeed before updateMember can do anything, because it is what stores member. All subscriptions
 * share one CompositeDisposable, which detaching clears.
 */
package prilatia.net.optixapp.features.settings

import io.reactivex.rxjava3.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.dataModels.NotificationSettings
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

class SettingsViewModel(
    app: PrilatiaApplication,
    private val userRepository: UserRepository
) : SettingsLifecycle.ViewModel {

    /**
     * A "Hidden" setting is one the server does not offer the member; its switch is shown
     * disabled.
     */
    data class SettingsInfo(
        val listOnDirectory: Boolean,
        val bookingConfirmationHidden: Boolean,
        val bookingChangesHidden: Boolean,
        val bookingCancellationHidden: Boolean,
        val bookingCancellationPushHidden: Boolean,
        val postCommentedPushHidden: Boolean,
        val checkInReminderPushHidden: Boolean,
        val checkInConfirmationPushHidden: Boolean,
        val bookingReminderHidden: Boolean,
        val bookingEndingPushHidden: Boolean,
        val feedPostPushHidden: Boolean,
        val bookingInvitationPushHidden: Boolean,
        val bookingConfirmationNotification: Boolean,
        val bookingChangesNotification: Boolean,
        val bookingCancellationNotification: Boolean,
        val bookingCancellationPushNotification: Boolean,
        val postCommentedPushNotification: Boolean,
        val checkInReminderPushNotification: Boolean,
        val checkInConfirmationPushNotification: Boolean,
        val bookingReminderPushNotification: Boolean,
        val bookingEndingPushNotification: Boolean,
        val feedPostPushNotification: Boolean,
        val bookingInvitationPushNotification: Boolean
    )

    /**
     * Set by onViewAttached and cleared by onViewDetached; the cast there throws if the attached
     * view is not a SettingsLifecycle.View.
     */
    private var view: SettingsLifecycle.View? = null
    /**
     * Detaching calls clear() rather than dispose(), so the same container still accepts
     * subscriptions after the view attaches again.
     */
    private val disposable = CompositeDisposable()
    /**
     * The member last loaded, or last returned by an update; updateMember needs it for the id and
     * status it sends back.
     */
    private var member: Member? = null

    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as SettingsLifecycle.View
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    /**
     * The user lookup gives the member id for getMember, and that result is zipped with the
     * notification settings. The view gets switch states only when all three requests succeed. Any
     * failure reaches showError instead, including an absent user, which orThrow throws on.
     */
    override fun getSettingsInfo() {
        view?.showRefreshing(true, false)
        disposable.add(
            userRepository.getUser()
                .flatMap { userRepository.getMember(it.orThrow.memberId, true) }
                .zipWith(userRepository.getNotificationSettings()) { member, settings ->
                    this.member = member
                    // member is stored here, inside the zip, so it is set only when the settings
                    // also loaded.
                    buildSettingsInfo(member, settings)
                }
                .withDefaultThreading()
                .subscribe({
                    view?.triggerSettingSwitches(it)
                }, {
                    view?.showError(ErrorHandling.parseError(it))
                })
        )
    }

    /**
     * Sends one switch change; success needs nothing from the view, and only a failure is shown.
     */
    override fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus) {
        disposable.add(
            userRepository.updateNotificationSettings(notificationTypeId, status)
                .subscribe({}, {
                    view?.showError(ErrorHandling.parseError(it))
                })
        )
    }

    override fun updateMember(listOnDirectory: Int) {
        // Does nothing until getSettingsInfo has loaded a member.
        val member = member ?: return
        disposable.add(
            userRepository.updateMember(member.memberId, member.status.rawValue(), listOnDirectory)
                .subscribe({
                    // The member the server returns replaces the cached one, so the next update
                    // sends its status.
                    this.member = it
                }, {
                    view?.showError(ErrorHandling.parseError(it))
                })
        )
    }

    /**
     * Sends the user's current name, city, company and title again with the new phone, so only the
     * phone changes.
     */
    override fun updateUserInfo(phone: String) {
        view?.showRefreshing(true, false)
        disposable.add(
            userRepository.getUser()
                .flatMap {
                    val user = it.orThrow
                    userRepository.updateUserInfo(user.firstname, user.lastname, user.city, phone, user.company, user.title)
                }
                .withDefaultThreading()
                .subscribe({
                    // Success ends the refresh indicator started above.
                    view?.showRefreshing(false, false)
                }, {
                    view?.showError(ErrorHandling.parseError(it))
                })
        )
    }

    private fun buildSettingsInfo(member: Member, settings: NotificationSettings): SettingsInfo {
        // A type is hidden when the settings list holds no item with its id. For example, a list
        // with only ids 19 and 23 hides every switch except booking confirmation and booking
        // cancellation push.
        fun hidden(typeId: Int) = settings.settings.none { it.notificationTypeId == typeId }

        // Each switch pairs a Hidden flag, from the item's absence, with an on/off state from
        // NotificationSettings.isOn for the same type id. listOnDirectory is true only when the
        // member's value is exactly 1.
        return SettingsInfo(
            listOnDirectory = member.listOnDirectory == 1,
            bookingConfirmationHidden = hidden(BOOKING_CONFIRMATION_EMAIL),
            bookingChangesHidden = hidden(BOOKING_CHANGES_EMAIL),
            bookingCancellationHidden = hidden(BOOKING_CANCELLATION_EMAIL),
            bookingCancellationPushHidden = hidden(BOOKING_CANCELLATION_PUSH),
            postCommentedPushHidden = hidden(POST_COMMENTED_PUSH),
            checkInReminderPushHidden = hidden(CHECK_IN_REMINDER_PUSH),
            checkInConfirmationPushHidden = hidden(CHECK_IN_CONFIRMATION_PUSH),
            bookingReminderHidden = hidden(BOOKING_REMINDER_PUSH),
            bookingEndingPushHidden = hidden(BOOKING_ENDING_PUSH),
            feedPostPushHidden = hidden(FEED_POST_PUSH),
            bookingInvitationPushHidden = hidden(BOOKING_INVITATION_PUSH),
            bookingConfirmationNotification = settings.isOn(BOOKING_CONFIRMATION_EMAIL),
            bookingChangesNotification = settings.isOn(BOOKING_CHANGES_EMAIL),
            bookingCancellationNotification = settings.isOn(BOOKING_CANCELLATION_EMAIL),
            bookingCancellationPushNotification = settings.isOn(BOOKING_CANCELLATION_PUSH),
            postCommentedPushNotification = settings.isOn(POST_COMMENTED_PUSH),
            checkInReminderPushNotification = settings.isOn(CHECK_IN_REMINDER_PUSH),
            checkInConfirmationPushNotification = settings.isOn(CHECK_IN_CONFIRMATION_PUSH),
            bookingReminderPushNotification = settings.isOn(BOOKING_REMINDER_PUSH),
            bookingEndingPushNotification = settings.isOn(BOOKING_ENDING_PUSH),
            feedPostPushNotification = settings.isOn(FEED_POST_PUSH),
            bookingInvitationPushNotification = settings.isOn(BOOKING_INVITATION_PUSH)
        )
    }

    /**
     * Changing a value here makes the matching switch read and hide by a different server type.
     */
    companion object {
        // Notification type ids, the same ones SettingsActivity sends for each switch.
        const val BOOKING_CONFIRMATION_EMAIL = 19
        const val BOOKING_CANCELLATION_EMAIL = 20
        const val BOOKING_CHANGES_EMAIL = 21
        const val BOOKING_CANCELLATION_PUSH = 23
        const val BOOKING_REMINDER_PUSH = 24
        const val CHECK_IN_CONFIRMATION_PUSH = 26
        const val CHECK_IN_REMINDER_PUSH = 27
        const val POST_COMMENTED_PUSH = 30
        const val BOOKING_ENDING_PUSH = 32
        const val FEED_POST_PUSH = 33
        const val BOOKING_INVITATION_PUSH = 45
    }
}
