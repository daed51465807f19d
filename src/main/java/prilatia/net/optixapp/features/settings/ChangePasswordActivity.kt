/*
 * Reads the current and new passwords from two fields and posts both to users/password/update/
 * through a Retrofit interface declared inside this class, with the access token in a header.
 * Success shows a toast and closes the screen. Failure shows an error dialog and keeps the entered
 * text so the user can try again.
 */
package prilatia.net.optixapp.features.settings

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Changes the member's password: the current one and the new one are sent together; the screen
 * closes once the server has taken the new password.
 */
class ChangePasswordActivity : GenericActivity() {

    /**
     * Holds the update request so onDestroy can cancel it.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setupDefaultToolbar(R.string.change_password_title)

        findViewById<TextView>(R.id.changePasswordButton).setOnClickListener { changePassword() }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun changePassword() {
        val currentPassword = findViewById<EditText>(R.id.currentPasswordEditText).text.toString()
        val newPassword = findViewById<EditText>(R.id.newPasswordEditText).text.toString()
        // Neither field may be empty. The passwords aren't trimmed, so a field holding only spaces
        // passes this check.
        if (currentPassword.isEmpty() || newPassword.isEmpty()) {
            Toast.makeText(this, R.string.change_password_missing, Toast.LENGTH_LONG).show()
            return
        }
        val component = getAppComponent()
        showLoadingScreen()
        // The service is created from the shared Retrofit instance on each tap.
        disposable.add(component.retrofit().create(Api::class.java)
            .updatePassword(component.authManager().accessToken(), currentPassword, newPassword)
            .withDefaultThreading()
            .unwrap()
            .subscribe({
                hideLoadingScreen(true)
                Toast.makeText(this, R.string.change_password_done, Toast.LENGTH_LONG).show()
                finish()
            }, {
                hideLoadingScreen(true)
                // The endpoint path is passed to parseError along with the error.
                ErrorInfoDialogUtil(this, ErrorHandling.parseError(it, null, "users/password/update/"), ErrorInfoDialogUtil.Ok(), null, null)
            }))
    }

    /**
     * Form-encoded POST that sends current_password and new_password as form fields.
     */
    private interface Api {
        @FormUrlEncoded
        @POST("users/password/update/")
        fun updatePassword(
            @Header("access_token") accessToken: String,
            @Field("current_password") currentPassword: String,
            @Field("new_password") newPassword: String
        ): Single<RetrofitResponse<Boolean>>
    }
}
