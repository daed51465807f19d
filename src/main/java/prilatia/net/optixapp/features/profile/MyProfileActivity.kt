/*
 * Shows the signed-in member's profile and lets them edit it. onCreate attaches the view model
 * and, independently, loads the venue locations. The profile data arrives through the View
 * callbacks as a ProfileInfo, and showProfile redraws every section from it, looking up the home
 * location name in the locations list. Edits go through dialogs built here, and each calls one
 * view model update method. A picture chosen through PhotoPicker comes back in onActivityResult
 * and is handed to the view model.
 */
package prilatia.net.optixapp.features.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PhotoPicker
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadImage
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.venueLocation.data.VenueLocation

/**
 * The member's own profile: user detail, custom properties, teams and home location, each
 * editable through a simple dialog, and the profile picture from the gallery or the camera.
 */
class MyProfileActivity : GenericActivity(), MyProfileLifeCycle.View {

    private lateinit var viewModel: MyProfileLifeCycle.ViewModel
    private val disposable = CompositeDisposable()
    /**
     * Null until the view model delivers the profile; the edit clicks do nothing while it is null.
     */
    private var profileInfo: MyProfileViewModel.ProfileInfo? = null
    /**
     * Empty until loaded, so a home location cannot be named or chosen before then.
     */
    private var locations: List<VenueLocation> = emptyList()
    /**
     * The picker launches through this activity's startActivityForResult, so its result arrives in
     * onActivityResult.
     */
    private val photoPicker = PhotoPicker { intent, requestCode -> startActivityForResult(intent, requestCode) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        setupDefaultToolbar(R.string.profile_title)

        val component = getAppComponent()
        viewModel = MyProfileViewModel(PrilatiaApplication.instance(this), component.authManager().memberId(), false,
            component.userRepository(), component.venueRepository())
        viewModel.onViewAttached(this)

        findViewById<TextView>(R.id.profilePhotoButton).setOnClickListener { photoPicker.choose(this) }
        findViewById<TextView>(R.id.profileEditInfoButton).setOnClickListener { editUserInfo() }
        findViewById<TextView>(R.id.profileEditExtendedButton).setOnClickListener { profileInfo?.let { editExtendedProfile(it.userDetail) } }
        findViewById<TextView>(R.id.profileHomeLocationTextView).setOnClickListener { profileInfo?.let { chooseHomeLocation(it.userDetail) } }

        // Whichever of the two loads finishes second redraws with both: locations arriving after
        // the profile trigger showProfile again.
        disposable.add(component.venueRepository().getLocations(false)
            .withDefaultThreading()
            .subscribe({
                locations = it
                profileInfo?.let { info -> showProfile(info) }
            }, {
                showError(ErrorHandling.parseError(it))
            }))
        // Started after the listeners and the locations request are set up.
        viewModel.getProfileInfo()
    }

    override fun onDestroy() {
        // Drops the locations subscription before the view model is detached.
        disposable.clear()
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) {
            showLoadingScreen(!animation)
        } else {
            // Both directions pass the inverse of animation to the loading screen.
            hideLoadingScreen(!animation)
        }
    }

    override fun finishWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun updateUserDetailListView(info: MyProfileViewModel.ProfileInfo) {
        showProfile(info)
    }

    override fun showError(error: ErrorInfo) {
        ErrorInfoDialogUtil(this, error, ErrorInfoDialogUtil.Ok(), null, null)
    }

    override fun updatedUserInfo(info: MyProfileViewModel.ProfileInfo) {
        showProfile(info)
    }

    override fun dismissDialog(dialog: DialogFragment?) {
        dialog?.dismiss()
    }

    private fun showProfile(info: MyProfileViewModel.ProfileInfo) {
        // Stored so that the edit clicks and a later locations load use the latest profile.
        profileInfo = info
        val user = viewModel.getUser()
        findViewById<TextView>(R.id.profileNameTextView).text = user.fullName
        // Only http URLs are loaded; otherwise the image view keeps what it already shows.
        if (user.imageLgPath.isHttpUrl()) {
            findViewById<ImageView>(R.id.profileImageView).loadImage(user.imageLgPath, R.drawable.feed_top_gradient)
        }

        val detail = info.userDetail
        val detailContainer: LinearLayout = findViewById(R.id.profileDetailContainer)
        // Cleared first so each redraw replaces the rows instead of adding to them.
        detailContainer.removeAllViews()
        listOf(
            R.string.profile_job_title to detail.title,
            R.string.profile_company to detail.company,
            R.string.profile_phone to detail.phone,
            R.string.profile_city to detail.city,
            R.string.profile_bio to detail.bio,
            R.string.profile_website to detail.website,
            R.string.profile_skills to detail.skills.joinToString(", ")
        ).forEach { (label, value) -> addRow(detailContainer, "${getString(label)}: $value") }

        // A null or non-numeric id gives null, which matches no location, so the name is empty; it
        // is also empty while locations are not loaded.
        val homeLocationId = detail.homeLocationId?.toIntOrNull()
        val homeLocation = locations.firstOrNull { it.locationId == homeLocationId }?.name ?: ""
        findViewById<TextView>(R.id.profileHomeLocationTextView).text = getString(R.string.profile_home_location, homeLocation)
        findViewById<TextView>(R.id.profileTeamsTextView).text =
            getString(R.string.profile_teams, detail.teams.orEmpty().joinToString(", ") { it.name })

        val propertiesContainer: LinearLayout = findViewById(R.id.profilePropertiesContainer)
        propertiesContainer.removeAllViews()
        // Each group gets a bold header row and then one clickable row per property, with that
        // property's values joined by commas.
        info.customPropertyGroups.forEach { group ->
            addRow(propertiesContainer, group.name).setTypeface(null, android.graphics.Typeface.BOLD)
            group.properties.orEmpty().forEach { property ->
                addRow(propertiesContainer, "${property.name}: ${property.values.joinToString(", ") { it.value }}")
                    .setOnClickListener { editProperty(property) }
            }
        }
    }

    private fun addRow(container: LinearLayout, text: String): TextView {
        val row = TextView(this)
        row.text = text
        // 4 dp above and below, converted to pixels for setPadding.
        val padding = AppUtil.dpToPixel(4f)
        row.setPadding(0, padding, 0, padding)
        container.addView(row)
        return row
    }

    /**
     * A dialog with one input per field, prefilled; Save hands the entered texts in field order.
     */
    private fun showInputDialog(title: String, fields: List<Pair<String, String>>, onSave: (List<String>) -> Unit) {
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        val padding = AppUtil.dpToPixel(16f)
        form.setPadding(padding, 0, padding, 0)
        // Inputs are created in field order, which is the order onSave receives their texts.
        val inputs = fields.map { (hint, value) ->
            EditText(this).apply {
                setHint(hint)
                setText(value)
                form.addView(this)
            }
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(form)
            .setPositiveButton(R.string.profile_save) { _, _ -> onSave(inputs.map { it.text.toString() }) }
            .setNegativeButton(R.string.profile_cancel, null)
            .show()
    }

    private fun editUserInfo() {
        val user = viewModel.getUser()
        showInputDialog(getString(R.string.profile_edit_info), listOf(
            getString(R.string.profile_firstname) to user.firstname,
            getString(R.string.profile_lastname) to user.lastname,
            getString(R.string.profile_city) to user.city,
            getString(R.string.profile_phone) to user.phone,
            getString(R.string.profile_company) to user.company,
            getString(R.string.profile_job_title) to user.title
        )) { values ->
            viewModel.updateUserInfo(values[0], values[1], values[2], values[3], values[4], values[5])
        }
    }

    private fun editExtendedProfile(detail: UserDetail) {
        showInputDialog(getString(R.string.profile_edit_extended), listOf(
            getString(R.string.profile_bio) to detail.bio,
            getString(R.string.profile_website) to detail.website,
            getString(R.string.profile_skills) to detail.skills.joinToString(", ")
        )) { values ->
            val skills = ArrayList(values[2].split(",").map { it.trim() }.filter { it.isNotEmpty() })
            // A new UserDetail copies every field from the current one except bio, website and
            // skills, which come from the dialog trimmed.
            viewModel.updateExtendedUserProfile(UserDetail(detail.userId, detail.title, detail.company, values[0].trim(),
                values[1].trim(), skills, detail.phone, detail.city, detail.homeLocationId, detail.teams))
        }
    }

    private fun chooseHomeLocation(detail: UserDetail) {
        AlertDialog.Builder(this)
            .setTitle(R.string.profile_choose_home_location)
            .setItems(locations.map { it.name }.toTypedArray()) { _, which ->
                viewModel.updateHomeLocation(null, detail, locations[which].locationId)
            }
            .show()
    }

    /**
     * Text properties take one value; a "select" property one of its options, others any number.
     */
    private fun editProperty(property: Property) {
        // A property with no options is edited as free text, prefilled with its first value or
        // empty.
        if (property.options.isEmpty()) {
            showInputDialog(property.name, listOf(property.name to property.values.firstOrNull()?.value.orEmpty())) { values ->
                viewModel.setCustomProperty(null, property, values[0])
            }
            return
        }
        val names = property.options.map { it.value }.toTypedArray()
        // Options already among the property's values start checked.
        val checked = BooleanArray(names.size) { i -> property.values.any { it.value == names[i] } }
        val builder = AlertDialog.Builder(this).setTitle(property.name)
        if (property.type == "select") {
            // indexOfFirst gives -1 when no option is checked, so nothing is preselected.
            builder.setSingleChoiceItems(names, checked.indexOfFirst { it }) { _, which ->
                checked.fill(false)
                checked[which] = true
            }
        } else {
            builder.setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
        }
        builder.setPositiveButton(R.string.profile_save) { _, _ ->
            viewModel.setCustomProperty(null, property, ArrayList(names.filterIndexed { i, _ -> checked[i] }))
        }
            .setNegativeButton(R.string.profile_cancel, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) return
        val bitmap = photoPicker.picked(this, requestCode, data)
        // A null bitmap leaves both the image and the stored profile picture unchanged.
        if (bitmap != null) {
            // The new picture is shown at once, before the view model hears of it.
            findViewById<ImageView>(R.id.profileImageView).setImageBitmap(bitmap)
            viewModel.setProfilePic(bitmap)
        }
    }
}
