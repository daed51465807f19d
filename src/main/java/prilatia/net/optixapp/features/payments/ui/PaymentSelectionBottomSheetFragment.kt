/*
 * Bottom sheet built entirely from its arguments: a title, the venue's payout method names and the
 * member, team and venue ids. It offers one button per payout method. A tap starts
 * PaymentGatewayActivity for a result from the host activity under REQUEST_ADD_PAYMENT_METHOD,
 * then closes the sheet. Because the host activity receives the result, it still arrives after the
 * sheet is gone; PaymentConfirmationActivity also listens for this request code with RESULT_OK.
 */
package prilatia.net.optixapp.features.payments.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import prilatia.net.optixapp.R
import prilatia.net.optixapp.features.payments.gateway.PaymentGatewayActivity

/**
 * Lets the member add a payment method, for themselves or for their team, with one of the
 * venue's payout methods.
 */
class PaymentSelectionBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the sheet was created without arguments; the companion opener
        // always sets them.
        val args = requireArguments()
        val view = inflater.inflate(R.layout.fragment_payment_selection, container, false)
        view.findViewById<TextView>(R.id.titleTextView).text = args.getString(TITLE)
        val methodsLayout: LinearLayout = view.findViewById(R.id.methodsLayout)
        // A missing list becomes empty and shows the none message instead of buttons.
        val methods = args.getStringArrayList(PAYOUT_METHODS).orEmpty()
        if (methods.isEmpty()) {
            methodsLayout.addView(TextView(requireContext()).apply { setText(R.string.payment_selection_none) })
        }
        methods.forEach { method ->
            methodsLayout.addView(Button(requireContext()).apply {
                text = method
                setOnClickListener { addPaymentMethod(method) }
            })
        }
        return view
    }

    /**
     * The chosen payout method's form belongs to the venue's payment gateway; the screen that
     * opened this sheet refreshes its payment methods when the gateway returns.
     */
    private fun addPaymentMethod(method: String) {
        val args = requireArguments()
        val activity = requireActivity()
        // Started from the activity, not the fragment, so onActivityResult lands in the host
        // screen.
        activity.startActivityForResult(
            PaymentGatewayActivity.getStartingIntent(activity, method, args.getInt(MEMBER_ID), args.getInt(TEAM_ID), args.getInt(VENUE_ID)),
            REQUEST_ADD_PAYMENT_METHOD
        )
        // Dismissed right after starting the gateway, so the sheet is never shown again when the
        // member returns.
        dismiss()
    }

    companion object {
        const val TAG = "PaymentSelectionBottomSheetFragment"
        const val TITLE = "title"
        const val PAYOUT_METHODS = "payout_methods"
        const val MEMBER_ID = "member_id"
        const val TEAM_ID = "team_id"
        const val VENUE_ID = "venue_id"

        /**
         * The request code InvoicePaymentActivity refreshes its payment options on.
         */
        const val REQUEST_ADD_PAYMENT_METHOD = 9

        @JvmStatic
        fun openPaymentSelectionBottomSheetFragment(
            activity: AppCompatActivity,
            title: String,
            payoutMethods: List<String>,
            memberId: Int,
            teamId: Int,
            venueId: Int
        ) {
            PaymentSelectionBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    // Copied into an ArrayList because putStringArrayList accepts only that type.
                    putStringArrayList(PAYOUT_METHODS, ArrayList(payoutMethods))
                    putInt(MEMBER_ID, memberId)
                    putInt(TEAM_ID, teamId)
                    putInt(VENUE_ID, venueId)
                }
            }.show(activity.supportFragmentManager, TAG)
        }
    }
}
