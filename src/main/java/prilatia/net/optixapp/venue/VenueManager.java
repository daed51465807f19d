/*
 * Every read goes straight to SharedPreferences, so a value set anywhere is seen at once through
 * the singleton; writes use apply, which returns before the value reaches disk.
 */
package prilatia.net.optixapp.venue;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.R;

/**
 * Holds the selected venue. The id and the network flag live in the shared preferences file, so
 * they survive a restart and a logout (PersistenceUtil.flush() leaves them in place).
 */
@Singleton
public class VenueManager {

    private static final String VENUE_ID = "venue_id";
    private static final String VENUE_IS_NETWORK = "venue_is_network";

    private final SharedPreferences prefs;
    private final boolean optixContainer;

    @Inject
    public VenueManager(PrilatiaApplication app) {
        // VenueLocation keeps its saved locations in this same file, so both must keep this name.
        prefs = app.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE);
        // Read once at construction from a build resource, so it does not change while the app
        // runs.
        optixContainer = app.getResources().getBoolean(R.bool.optix_container);
    }

    public int getVenueId() {
        // -1 means no venue has been chosen yet.
        return prefs.getInt(VENUE_ID, -1);
    }

    public void setVenueId(int venueId) {
        prefs.edit().putInt(VENUE_ID, venueId).apply();
    }

    public boolean isNetwork() {
        return prefs.getBoolean(VENUE_IS_NETWORK, false);
    }

    public void setNetwork(boolean network) {
        prefs.edit().putBoolean(VENUE_IS_NETWORK, network).apply();
    }

    /**
     * True for the multi-venue build, where members pick their venue; false for a build made for
     * a single venue.
     */
    public boolean isOptixContainer() {
        return optixContainer;
    }

    public boolean isVenueSelected() {
        // Ids of 0 or below count as unselected, so the default -1 reads as false.
        return getVenueId() > 0;
    }
}
