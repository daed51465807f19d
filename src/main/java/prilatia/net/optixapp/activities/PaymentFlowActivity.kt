package prilatia.net.optixapp.activities

import android.os.Bundle

class PaymentFlowActivity : GenericActivity() {
    companion object {
        /**
         * The object (booking, sale or check-in) that needs an allowance, and its type ("BOOKING",
         * "SALE" or "CHECKIN"); empty when the flow was not started for one.
         */
        @JvmStatic
        var selectedId: String = ""

        @JvmStatic
        var selectedType: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
