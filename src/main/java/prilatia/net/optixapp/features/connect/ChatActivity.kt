/*
 * Sends chat messages from a single input. The companion builds the start intent from its extras,
 * and onCreate fills the title and input from them. send posts the trimmed text as a form to
 * chat/send/ with either user_id or team_id. It shows the loading screen until the answer and
 * appends the text as a row only after success.
 */
package prilatia.net.optixapp.features.connect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.rx.unwrap
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * A conversation with one member or team: the message input (prefilled by the starter) is sent to
 * the server, and each sent message is listed above it.
 */
class ChatActivity : GenericActivity() {
    companion object {
        /**
         * Holds a member id or a team id; IS_USER tells which.
         */
        const val USER_ID = "user_id"
        const val NAME = "name"
        const val IMAGE = "image"
        const val IS_USER = "is_user"
        const val MESSAGE = "message"

        /**
         * Opens a chat with one member (isUser) or team, with message prefilled in the input.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, userId: Int, name: String, image: String?, isUser: Boolean, message: String): Intent {
            return Intent(context, ChatActivity::class.java).apply {
                putExtra(USER_ID, userId)
                putExtra(NAME, name)
                putExtra(IMAGE, image)
                putExtra(IS_USER, isUser)
                putExtra(MESSAGE, message)
            }
        }
    }

    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupDefaultToolbar(intent.getStringExtra(NAME) ?: "")

        val input: EditText = findViewById(R.id.chatMessageEditText)
        // A missing MESSAGE extra leaves the input empty; the cursor then goes to the end of any
        // prefilled text.
        input.setText(intent.getStringExtra(MESSAGE))
        input.setSelection(input.text.length)
        findViewById<TextView>(R.id.chatSendButton).setOnClickListener { send(input) }
    }

    override fun onDestroy() {
        // Disposes a send still in flight so its callbacks don't touch a destroyed activity.
        disposable.clear()
        super.onDestroy()
    }

    private fun send(input: EditText) {
        val message = input.text.toString().trim()
        // Whitespace-only input sends nothing; the trimmed text is what is sent and shown.
        if (message.isEmpty()) return
        val component = getAppComponent()
        // IS_USER defaults to true, and the id goes as a string: isUser false with id 12 sends
        // team_id=12, and a missing USER_ID sends -1.
        val params = hashMapOf<String, Any>(
            (if (intent.getBooleanExtra(IS_USER, true)) "user_id" else "team_id") to intent.getIntExtra(USER_ID, -1).toString(),
            "message" to message
        )
        showLoadingScreen()
        disposable.add(component.retrofit().create(Api::class.java)
            .send(component.authManager().accessToken(), params)
            .withDefaultThreading()
            .unwrap()
            .subscribe({
                hideLoadingScreen(true)
                // The input is cleared only on success, so a failed message stays for another try.
                input.setText("")
                showSentMessage(message)
            }, {
                hideLoadingScreen(true)
                // The params and the path go into the parsed error along with the throwable.
                ErrorInfoDialogUtil(this, ErrorHandling.parseError(it, params, "chat/send/"), ErrorInfoDialogUtil.Ok(), null, null)
            }))
    }

    /**
     * The list is local: it holds only the messages sent since this activity was created.
     */
    private fun showSentMessage(message: String) {
        val row = TextView(this)
        row.text = message
        val padding = AppUtil.dpToPixel(8f)
        row.setPadding(0, padding, 0, padding)
        findViewById<LinearLayout>(R.id.chatMessagesContainer).addView(row)
    }

    private interface Api {
        @FormUrlEncoded
        @POST("chat/send/")
        fun send(
            @Header("access_token") accessToken: String,
            @FieldMap params: HashMap<String, Any>
        ): Single<RetrofitResponse<Boolean>>
    }
}
