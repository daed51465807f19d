package prilatia.net.optixapp.features.login

import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity

class LoginActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
