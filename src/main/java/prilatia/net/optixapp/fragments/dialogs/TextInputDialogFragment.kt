/*
 * Shows a one-line text dialog whose title, starting text and type number come from its arguments.
 * On OK it hands the edited text and that type back to the host activity; Cancel just closes it.
 */
package prilatia.net.optixapp.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks for one line of text. The host activity receives it through TextInputDialogInterface,
 * together with the dialog type it was opened with.
 */
class TextInputDialogFragment : DialogFragment() {

    interface TextInputDialogInterface {
        fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String)
    }

    companion object {
        private const val DIALOG_TYPE = "dialog_type"
        private const val TITLE = "title"
        private const val TEXT = "text"

        @JvmStatic
        fun newInstance(dialogType: Int, title: String, text: String): TextInputDialogFragment {
            // The values travel in the arguments, so a fragment the system recreates still finds
            // them in onCreateDialog.
            return TextInputDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(DIALOG_TYPE, dialogType)
                    putString(TITLE, title)
                    putString(TEXT, text)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was not built through newInstance.
        val args = requireArguments()
        val dialogType = args.getInt(DIALOG_TYPE)
        val editText = EditText(requireContext()).apply {
            setSingleLine()
            setText(args.getString(TEXT))
        }
        // A host activity that does not implement TextInputDialogInterface gets nothing when OK is
        // pressed.
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setView(editText)
            .setPositiveButton("OK") { _, _ ->
                (activity as? TextInputDialogInterface)?.onReturnText(this, dialogType, editText.text.toString())
            }
            .setNegativeButton("Cancel", null)
            .create()
    }
}
