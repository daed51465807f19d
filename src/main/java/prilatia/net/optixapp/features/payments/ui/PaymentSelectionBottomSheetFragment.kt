package prilatia.net.optixapp.features.payments.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Lets the member add a payment method, for themselves or for their team, with one of the
 * venue's payout methods.
 */
class PaymentSelectionBottomSheetFragment : BottomSheetDialogFragment() {
    companion object {
        const val TAG = "PaymentSelectionBottomSheetFragment"
        const val TITLE = "title"
        const val PAYOUT_METHODS = "payout_methods"
        const val MEMBER_ID = "member_id"
        const val TEAM_ID = "team_id"
        const val VENUE_ID = "venue_id"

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
                    putStringArrayList(PAYOUT_METHODS, ArrayList(payoutMethods))
                    putInt(MEMBER_ID, memberId)
                    putInt(TEAM_ID, teamId)
                    putInt(VENUE_ID, venueId)
                }
            }.show(activity.supportFragmentManager, TAG)
        }
    }
}
