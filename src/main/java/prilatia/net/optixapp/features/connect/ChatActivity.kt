package prilatia.net.optixapp.features.connect

import android.content.Context
import android.content.Intent
import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity

class ChatActivity : GenericActivity() {
    companion object {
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
