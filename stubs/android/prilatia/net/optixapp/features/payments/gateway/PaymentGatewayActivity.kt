// Plain stand-in for the payment gateway, which can't be had here: it takes no card and stores nothing, so every request to add a payment method is declined.
package prilatia.net.optixapp.features.payments.gateway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import prilatia.net.optixapp.R

class PaymentGatewayActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = getString(R.string.payment_gateway_declined, intent.getStringExtra(PAYOUT_METHOD))
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        setResult(RESULT_CANCELED, Intent().putExtra(MESSAGE, message))
        finish()
    }

    companion object {
        const val PAYOUT_METHOD = "payout_method"
        const val MEMBER_ID = "member_id"
        const val TEAM_ID = "team_id"
        const val VENUE_ID = "venue_id"
        const val MESSAGE = "message"

        @JvmStatic
        fun getStartingIntent(context: Context, payoutMethod: String, memberId: Int, teamId: Int, venueId: Int): Intent =
            Intent(context, PaymentGatewayActivity::class.java)
                .putExtra(PAYOUT_METHOD, payoutMethod)
                .putExtra(MEMBER_ID, memberId)
                .putExtra(TEAM_ID, teamId)
                .putExtra(VENUE_ID, venueId)
    }
}
