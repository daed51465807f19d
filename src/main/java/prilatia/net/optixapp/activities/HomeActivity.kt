package prilatia.net.optixapp.activities

import android.os.Bundle

class HomeActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
