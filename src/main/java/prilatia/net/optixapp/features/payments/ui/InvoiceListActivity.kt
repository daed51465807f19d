package prilatia.net.optixapp.features.payments.ui

import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity

class InvoiceListActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
