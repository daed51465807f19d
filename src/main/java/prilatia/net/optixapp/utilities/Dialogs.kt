/*
 * Fluent builder around the platform AlertDialog: each setter configures the same
 * AlertDialog.Builder and returns the creator for chaining, and show builds and displays the
 * dialog.
 */
package prilatia.net.optixapp.utilities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

object Dialogs {

    class DialogCreator(context: Context) {
        private val builder = AlertDialog.Builder(context)

        fun alert(title: String, message: String): DialogCreator {
            builder.setTitle(title).setMessage(message)
            return this
        }

        fun withPositive(label: String, listener: (DialogInterface?, Int) -> Unit): DialogCreator {
            builder.setPositiveButton(label) { dialog, which -> listener(dialog, which) }
            return this
        }

        fun withCancel(listener: (DialogInterface?, Int) -> Unit): DialogCreator {
            // Uses the platform's own Cancel label; calling a button method again replaces that
            // button.
            builder.setNegativeButton(android.R.string.cancel) { dialog, which -> listener(dialog, which) }
            return this
        }

        fun show(): AlertDialog = builder.show()
    }
}
