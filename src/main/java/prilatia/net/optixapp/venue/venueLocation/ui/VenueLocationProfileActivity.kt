package prilatia.net.optixapp.venue.venueLocation.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import prilatia.net.optixapp.activities.GenericActivity

class VenueLocationProfileActivity : GenericActivity() {
    companion object {
        const val LOCATION_ID = "location_id"

        @JvmStatic
        fun getStartingIntent(context: Context, locationId: Int): Intent {
            return Intent(context, VenueLocationProfileActivity::class.java).putExtra(LOCATION_ID, locationId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
