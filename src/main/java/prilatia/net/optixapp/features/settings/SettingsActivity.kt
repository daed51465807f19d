/*
 * Builds and runs the settings screen for notification switches, directory listing, phone number,
 * password change and silent mode. onCreate fills in each included cell, keeps a reference to
 * every notification switch, hides feed and check-in cells according to feature flags, wires the
 * tap actions, then shows a loading screen and asks the view model for the current settings. When
 * triggerSettingSwitches receives the loaded SettingsInfo, it enables or dims each switch, sets
 * its checked state, and only then attaches listeners that send changes back through the view
 * model. The view is attached to the view model in onCreate and detached in onDestroy, and errors
 * hide the loader and offer a dialog whose callback reloads the settings.
 */
package prilatia.net.optixapp.features.settings

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat

import java.io.Serializable

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.userRepository.UserRepository
import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.features.Features
import prilatia.net.optixapp.fragments.dialogs.TextInputDialogFragment
import prilatia.net.optixapp.geolocation.geofence.GPSService
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView

/**
 * a View + Activity
 */
class SettingsActivity : GenericActivity(), SettingsLifecycle.View, TextInputDialogFragment.TextInputDialogInterface {
    /**
     * Constants that tie outgoing requests to the callbacks that handle their results.
     */
    companion object {
        /**
         * Passed as the dialog type when the phone dialog opens, and matched in onReturnText to
         * recognise that dialog's reply.
         */
        const val PHONE_DIALOG_FRAGMENT = 1

        /**
         * Request code for the do-not-disturb access screen, matched in onActivityResult.
         */
        const val DO_NOT_DISTURB_REQUEST_CODE = 18

        @JvmStatic
        fun getStartingIntent(context: Context): Intent {
            return Intent(context, SettingsActivity::class.java)
        }
    }

    /**
     * Filled by the inject call in onCreate, so it must not be read before that call; as a
     * lateinit it would throw if it were.
     */
    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Created in onCreate; every switch listener, the dialog reply and the error retry go through
     * it.
     */
    private lateinit var viewModel: SettingsLifecycle.ViewModel
    /**
     * All switches are assigned in onCreate, before loading starts, because triggerSettingSwitches
     * and addSwitchListeners read every one of them.
     */
    private lateinit var listOnDirectorySwitch: SwitchCompat
    private lateinit var bookingReminderPushNotificationSwitch:SwitchCompat
    private lateinit var cancellationPushNotificationSwitch:SwitchCompat
    private lateinit var confirmationNotificationSwitch: SwitchCompat
    private lateinit var cancellationNotificationSwitch: SwitchCompat
    private lateinit var changeNotificationSwitch: SwitchCompat
    private lateinit var checkInReminderPushNotificationSwitch : SwitchCompat
    private lateinit var checkInConfirmationPushNotificationSwitch : SwitchCompat
    private lateinit var feedPostPushNotificationSwitch:SwitchCompat
    private lateinit var postCommentedPushNotificationSwitch:SwitchCompat
    private lateinit var bookingEndingPushNotificationSwitch:SwitchCompat
    private lateinit var bookingInvitationPushNotificationSwitch:SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the value is already in place when the base class's
        // onCreate runs.
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupDefaultToolbar("Settings")

        // Injection must come before the next line, which reads userRepository to build the view
        // model.
        PrilatiaApplication.appComponent(this).inject(this)

        viewModel = SettingsViewModel(PrilatiaApplication.instance(this), userRepository)
        // The view is attached before getSettingsInfo is called at the end of onCreate, so the
        // view model has a view to report to.
        viewModel.onViewAttached(this)



        // Each cell is an included layout that reuses the same child ids, such as titleTextView
        // and switchButton, so lookups go through the cell's ViewGroup rather than the activity.
        val supportSectionTitle: ViewGroup = findViewById(R.id.contactSectionTitle)
        supportSectionTitle.findTextView(R.id.titleTextView).setText(R.string.contact_subtitle)
        // INVISIBLE hides the top border but keeps its space, unlike the GONE used for hidden
        // cells.
        supportSectionTitle.findViewById<View>(R.id.sectionTopBorder).visibility = View.INVISIBLE

        val notificationPushSectionTitle:ViewGroup = findViewById(R.id.pushNotificationSectionTitle)
        notificationPushSectionTitle.findTextView(R.id.titleTextView).setText(R.string.pushNotification_subtitle)
        notificationPushSectionTitle.findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE
        notificationPushSectionTitle.findViewById<View>(R.id.sectionTopBorder).visibility = View.VISIBLE

        val pushBookingCancellation:ViewGroup=findViewById(R.id.bookingCancelledPushNotificationCell)
        pushBookingCancellation.findTextView(R.id.titleTextView).setText(R.string.bookingCancelledPushNotification)
        // Only this push cell and the email confirmation cell get an icon here.
        pushBookingCancellation.findImageView(R.id.mainImageView).setBackgroundResource(R.drawable.ic_push_notifications)
        cancellationPushNotificationSwitch=pushBookingCancellation.findViewById(R.id.switchButton)

        val pushBookingReminder:ViewGroup=findViewById(R.id.bookingReminderPushNotificationCell)
        pushBookingReminder.findTextView(R.id.titleTextView).setText(R.string.bookingReminderPushNotification)
        bookingReminderPushNotificationSwitch=pushBookingReminder.findViewById(R.id.switchButton)

        val pushFeedPost:ViewGroup=findViewById(R.id.feedPostPushNotificationCell)
        val pushPostCommented :ViewGroup=findViewById(R.id.postCommentedPushNotificationCell)
        // Both switches are looked up even when their cells end up hidden, so the lateinit fields
        // are always set and triggerSettingSwitches can still update them.
        feedPostPushNotificationSwitch=pushFeedPost.findViewById(R.id.switchButton)
        postCommentedPushNotificationSwitch=pushPostCommented.findViewById(R.id.switchButton)
        // Feed off hides both cells. Feed on with both comment_to_post and post_to_feed shows
        // both. Feed on with either of those two missing shows only the feed post cell.
        if (Features.with(this).hasFeature("feature.feed")){
            pushFeedPost.findTextView(R.id.titleTextView).setText(R.string.feedPostPushNotification)
            pushFeedPost.visibility=View.VISIBLE
            if (Features.with(this).hasFeature("feature.comment_to_post") && Features.with(this).hasFeature(
                            "feature.post_to_feed")){
                pushPostCommented.findTextView(R.id.titleTextView).setText(R.string.postCommentedPushNotification)
                pushPostCommented.visibility=View.VISIBLE
            }else{
                pushPostCommented.visibility=View.GONE
            }
        }else{
            pushFeedPost.visibility=View.GONE
            pushPostCommented.visibility=View.GONE
        }

        val notificationSectionTitle: ViewGroup = findViewById(R.id.notificationSectionTitle)
        notificationSectionTitle.findTextView(R.id.titleTextView).setText(R.string.emailNotification_subtitle)
        notificationSectionTitle.findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE
        notificationSectionTitle.findViewById<View>(R.id.sectionTopBorder).visibility = View.VISIBLE

        val emailConfirmationView: ViewGroup = findViewById(R.id.bookingConfirmationNotificationCell)
        emailConfirmationView.findTextView(R.id.titleTextView).setText(R.string.emailConfirmationNotificationTitle)
        emailConfirmationView.findImageView(R.id.mainImageView).setBackgroundResource(R.drawable.ic_email_notification)
        confirmationNotificationSwitch = emailConfirmationView.findViewById(R.id.switchButton)


        val emailBookingCancelledView: ViewGroup = findViewById(R.id.bookingCancellationNotificationCell)
        emailBookingCancelledView.findTextView(R.id.titleTextView).setText(R.string.emailCancellationNotificationTitle)
        cancellationNotificationSwitch = emailBookingCancelledView.findViewById(R.id.switchButton)


        val emailTimeChangedView: ViewGroup = findViewById(R.id.bookingChangesNotificationCell)
        emailTimeChangedView.findTextView(R.id.titleTextView).setText(R.string.emailChangeNotificationTitle)
        changeNotificationSwitch = emailTimeChangedView.findViewById(R.id.switchButton)


        // Only the switches are looked up here; the titles are set further down, and only when the
        // check-in feature is on.
        val pushCheckInReminder : ViewGroup = findViewById(R.id.checkInReminderPushNotificationCell)
        checkInReminderPushNotificationSwitch = pushCheckInReminder.findViewById(R.id.switchButton)

        val pushCheckInConfirmation : ViewGroup = findViewById( R.id.checkInConfirmationPushNotificationCell)
        checkInConfirmationPushNotificationSwitch = pushCheckInConfirmation.findViewById(R.id.switchButton)

        val pushBookingEnding:ViewGroup=findViewById(R.id.bookingEndingPushNotificationCell)
        pushBookingEnding.findTextView(R.id.titleTextView).setText(R.string.bookingEndingPushNotification)
        bookingEndingPushNotificationSwitch=pushBookingEnding.findViewById(R.id.switchButton)

        val bookingInvitationPushView:ViewGroup=findViewById(R.id.bookingInvitationPushNotificationCell)
        bookingInvitationPushView.findTextView(R.id.titleTextView).setText(R.string.bookingInvitationPushNotification)
        bookingInvitationPushNotificationSwitch=bookingInvitationPushView.findViewById(R.id.switchButton)

        if(Features.with(this).hasFeature("feature.check_in")){
            pushCheckInReminder.findTextView(R.id.titleTextView).setText(R.string.checkInReminderPushNotification)
            pushCheckInReminder.visibility=View.VISIBLE

            pushCheckInConfirmation.findTextView(R.id.titleTextView).setText(R.string.checkInConfirmationPushNotification)
            pushCheckInConfirmation.visibility=View.VISIBLE
        }else{
            pushCheckInReminder.visibility = View.GONE
            pushCheckInConfirmation.visibility = View.GONE
        }

        val passwordChangeCell : ViewGroup = findViewById(R.id.passwordChangeCell)
        // Only the up event of a gesture starts the screen. Returning false leaves the event to
        // the view's own handling as well.
        passwordChangeCell.setOnTouchListener { view, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
            // The screen starts before performClick, and the listener still returns false
            // afterwards, as the existing note describes.
            startActivity(Intent(this, ChangePasswordActivity::class.java))
            // performClick keeps click and accessibility handling in step with the touch listener.
            view.performClick()
            false
        }
        passwordChangeCell.findTextView(R.id.titleTextView).setText(R.string.passwordNotification_subtitle)
        passwordChangeCell.findImageView(R.id.iconImageView).setBackgroundResource(R.drawable.ic_locked)
        passwordChangeCell.findViewById<ViewGroup>(R.id.sectionBottomPadding).visibility = View.VISIBLE

        val phoneCell: ViewGroup = findViewById(R.id.phoneCell)
        phoneCell.findTextView(R.id.titleTextView).setText(R.string.settings_phone_title)
        phoneCell.setOnClickListener {
            // The dialog is prefilled with the signed-in user's phone, or an empty string if there
            // is no user or no phone. The text comes back through onReturnText tagged with
            // PHONE_DIALOG_FRAGMENT.
            TextInputDialogFragment.newInstance(PHONE_DIALOG_FRAGMENT, getString(R.string.settings_phone_title),
                    getAppComponent().authManager().authUser()?.phone ?: "")
                    .show(supportFragmentManager, "phone")
        }

        val sectionTitle: ViewGroup = findViewById(R.id.sectionTitle)
        sectionTitle.findTextView(R.id.titleTextView).setText(R.string.settings_subtitle)
        sectionTitle.findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE

        val listOnDirectory: ViewGroup = findViewById(R.id.listOnDirectoryCell)
        listOnDirectory.findTextView(R.id.titleTextView).setText(R.string.settingsListOnDirectoryTitle)
        listOnDirectory.findTextView(R.id.subtitleTextView).setText(R.string.settingsListOnDirectorySubtitle)
        listOnDirectorySwitch = listOnDirectory.findViewById(R.id.switchButton)

        // The next line looks the same section up again by id instead of reusing locationTitle.
        val locationTitle: View = findViewById<ViewGroup>(R.id.locationSectionTitle)
        locationTitle.findTextView(R.id.titleTextView).setText(R.string.settings_location_title)
        findViewById<ViewGroup>(R.id.locationSectionTitle).findViewById<View>(R.id.sectionTopPadding).visibility = View.VISIBLE

        val locationView: ViewGroup = findViewById(R.id.locationCell)
        locationView.findTextView(R.id.titleTextView).setText(R.string.settingsLocationTitle)
        // Opens the system notification settings page for this app rather than a screen inside the
        // app.
        locationView.setOnClickListener {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // The app_package and app_uid extras are the keys older Android releases read for this
            // settings page.
            intent.putExtra("app_package", this.packageName)
            // The cast to Serializable? makes the boxed uid go through the putExtra overload that
            // takes a Serializable.
            intent.putExtra("app_uid", this.applicationInfo?.uid as Serializable?)
            // From Oreo on, the system reads the package from EXTRA_APP_PACKAGE, so it is added as
            // well.
            if (AppUtil.isOreoAndAbove()) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.packageName)
            }
            startActivity(intent)
        }

        val silentModeCell : ViewGroup = findViewById(R.id.silentModeCell)
        silentModeCell.findTextView(R.id.titleTextView).setText(R.string.silentModeTitle)
        silentModeCell.findTextView(R.id.subtitleTextView).setText(R.string.silentModeSubtitle)
        val silentModeSwitch : SwitchCompat = silentModeCell.findViewById(R.id.switchButton)
        // The stored value is applied before the listener is attached, so setting it here writes
        // nothing back.
        silentModeSwitch.isChecked = PersistenceUtil.getSilentModePermission(this)
        silentModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            PersistenceUtil.setSilentModePermission(this, isChecked)
            if (isChecked) {
                // Without notification policy access, the system access screen opens, and
                // GPSService is started later from onActivityResult. With access already granted,
                // the service starts straight away.
                if (!(this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted) {
                    startActivityForResult(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), DO_NOT_DISTURB_REQUEST_CODE)
                } else {
                    GPSService.start(this)
                }
            }
        }

        // The loader stays up until triggerSettingSwitches or showError hides it.
        showLoadingScreen()
        viewModel.getSettingsInfo()
    }

    override fun onDestroy() {
        // Detaching comes before super.onDestroy, so the view model stops referring to this view
        // while the activity is being torn down.
        viewModel.onViewDetached()
        super.onDestroy()
    }


    /**
     * Disabled switches are dimmed to 0.7 alpha and stop taking input; enabled ones return to full
     * opacity.
     */
    private fun setNotificationSwitchEnabled(enabled:Boolean, switchCompat: SwitchCompat){
        if (enabled){
            switchCompat.alpha=1.0f
        }else{
            switchCompat.alpha=0.7f
        }
        switchCompat.isEnabled=enabled
    }

    /**
     * Each hidden flag becomes an enabled state and each notification flag becomes a checked
     * state. For example, bookingConfirmationHidden true with bookingConfirmationNotification true
     * leaves the confirmation switch dimmed, disabled and still checked.
     */
    override fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo) {
        // The directory switch has no enable step; only its checked state is set.
        listOnDirectorySwitch.isChecked = settingsInfo.listOnDirectory

        setNotificationSwitchEnabled(
                !settingsInfo.bookingConfirmationHidden,
                confirmationNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.bookingChangesHidden,
                changeNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.bookingCancellationHidden,
                cancellationNotificationSwitch
        )

        setNotificationSwitchEnabled(
                !settingsInfo.bookingCancellationPushHidden,
                cancellationPushNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.postCommentedPushHidden,
                postCommentedPushNotificationSwitch
        )

        setNotificationSwitchEnabled(
                !settingsInfo.checkInReminderPushHidden,
                checkInReminderPushNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.checkInConfirmationPushHidden,
                checkInConfirmationPushNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.bookingReminderHidden,
                bookingReminderPushNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.bookingEndingPushHidden,
                bookingEndingPushNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.feedPostPushHidden,
                feedPostPushNotificationSwitch
        )
        setNotificationSwitchEnabled(
                !settingsInfo.bookingInvitationPushHidden,
                bookingInvitationPushNotificationSwitch
        )

        // The checked states are set after the enabled states, and a disabled switch still shows
        // its stored value.
        confirmationNotificationSwitch.isChecked=settingsInfo.bookingConfirmationNotification
        changeNotificationSwitch.isChecked =settingsInfo.bookingChangesNotification
        cancellationNotificationSwitch.isChecked =settingsInfo.bookingCancellationNotification
        cancellationPushNotificationSwitch.isChecked=settingsInfo.bookingCancellationPushNotification
        postCommentedPushNotificationSwitch.isChecked=settingsInfo.postCommentedPushNotification
        checkInReminderPushNotificationSwitch.isChecked = settingsInfo.checkInReminderPushNotification
        checkInConfirmationPushNotificationSwitch.isChecked = settingsInfo.checkInConfirmationPushNotification
        bookingReminderPushNotificationSwitch.isChecked=settingsInfo.bookingReminderPushNotification
        bookingEndingPushNotificationSwitch.isChecked=settingsInfo.bookingEndingPushNotification
        feedPostPushNotificationSwitch.isChecked=settingsInfo.feedPostPushNotification
        bookingInvitationPushNotificationSwitch.isChecked=settingsInfo.bookingInvitationPushNotification

        // Listeners are attached only after all checked states are set. On the first call, loading
        // the values therefore sends no updates back to the view model.
        addSwitchListeners()
        // false is passed as the instant flag, the opposite of the error path in showError.
        hideLoadingScreen(false)
    }


    /**
     * Each notification switch maps to one SettingsViewModel key and sends ON when checked and OFF
     * when unchecked. Every toggle makes its own update call.
     */
    private fun addSwitchListeners(){
        cancellationPushNotificationSwitch.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CANCELLATION_PUSH, NotificationSettingItem.NotificationStatus.ON)
            }else{
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CANCELLATION_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        postCommentedPushNotificationSwitch.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                viewModel.updateNotificationSettings(SettingsViewModel.POST_COMMENTED_PUSH, NotificationSettingItem.NotificationStatus.ON)
            }else{
                viewModel.updateNotificationSettings(SettingsViewModel.POST_COMMENTED_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        bookingReminderPushNotificationSwitch.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_REMINDER_PUSH, NotificationSettingItem.NotificationStatus.ON)
            }else{
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_REMINDER_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }
        confirmationNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CONFIRMATION_EMAIL, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CONFIRMATION_EMAIL, NotificationSettingItem.NotificationStatus.OFF)

            }
        }

        cancellationNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CANCELLATION_EMAIL, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CANCELLATION_EMAIL, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        changeNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CHANGES_EMAIL, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_CHANGES_EMAIL, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        checkInReminderPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.CHECK_IN_REMINDER_PUSH, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.CHECK_IN_REMINDER_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        checkInConfirmationPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.CHECK_IN_CONFIRMATION_PUSH, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.CHECK_IN_CONFIRMATION_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        bookingEndingPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_ENDING_PUSH, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_ENDING_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        feedPostPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.FEED_POST_PUSH, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.FEED_POST_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        bookingInvitationPushNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_INVITATION_PUSH, NotificationSettingItem.NotificationStatus.ON)
            } else {
                viewModel.updateNotificationSettings(SettingsViewModel.BOOKING_INVITATION_PUSH, NotificationSettingItem.NotificationStatus.OFF)
            }
        }

        // Unlike the notification switches, this sends 1 or 0 to updateMember instead of an ON or
        // OFF status.
        listOnDirectorySwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.updateMember(if (isChecked) 1 else 0)
        }
    }



    /**
     * Only the phone dialog type is handled; replies with any other type are ignored.
     */
    override fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String) {
        when (dialogType) {
            PHONE_DIALOG_FRAGMENT -> {
                // Only text that passes the phone pattern check reaches the view model. Anything
                // else shows a toast and leaves the stored number as it was.
                if (AppUtil.validatePhoneStringPattern(text)) {
                    viewModel.updateUserInfo(text)
                } else {
                    Toast.makeText(this, "This phone number does not match the global standard", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The instant flag is passed on unchanged to the base class's loading helpers.
     */
    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) {
            showLoadingScreen(instant)
        } else {
            hideLoadingScreen(instant)
        }
    }

    override fun showError(errorInfo: ErrorInfo) {
        // The loader is hidden at once, so it is not still showing under the error dialog.
        showRefreshing(false, true)
        // The lambda passed last calls getSettingsInfo again, which restarts the load that ends in
        // triggerSettingSwitches.
        ErrorInfoDialogUtil(this, errorInfo, ErrorInfoDialogUtil.Ok(), null, {
            viewModel.getSettingsInfo()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // GPSService is started whenever this request returns, whatever resultCode says and
        // whether or not access was granted.
        if (requestCode == DO_NOT_DISTURB_REQUEST_CODE) {
            GPSService.start(this)
        }
    }
}
