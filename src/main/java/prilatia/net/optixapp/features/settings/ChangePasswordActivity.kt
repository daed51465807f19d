package prilatia.net.optixapp.features.settings

import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity

class ChangePasswordActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
