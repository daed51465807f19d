/*
 * Keeps the member's door credentials in step with the current venue. fetchCredentials is the
 * entry point: it either starts this service with the venue id or deletes the stored credentials.
 * Each start sends one request, stores the answer as JSON text and stops itself. A 401 or 403
 * answer deletes what is stored.
 */
package prilatia.net.optixapp.doorAccess

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.google.gson.JsonArray

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.utilities.rx.unwrap

import retrofit2.HttpException
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

import timber.log.Timber

/**
 * Fetches the member's door credentials for the current venue and keeps them (the JSON array the
 * API answers) in the app's shared preferences under CREDENTIALS.
 */
class DoorAccessService : Service() {
    /**
     * Cleared in onDestroy, which disposes a request still in flight so it writes nothing
     * afterwards.
     */
    private val disposable = CompositeDisposable()

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra gives -1, which is still sent as venue_id.
        val venueId = intent?.getIntExtra(VENUE_ID, -1) ?: -1
        val api = PrilatiaApplication.appComponent(this).retrofit().create(Api::class.java)
        // Only subscribeOn is set, so the request and both callbacks run on an io thread; the
        // preference edits don't need the main thread.
        disposable.add(api.getCredentials(APIAuthService.getAccessToken(this), venueId)
            .unwrap()
            .subscribeOn(Schedulers.io())
            .subscribe({
                prefs(this).edit().putString(CREDENTIALS, it.credentials.toString()).apply()
                // stopSelf(startId) stops the service only if no later start arrived, so an
                // overlapping fetch keeps it alive until that fetch finishes too.
                stopSelf(startId)
            }, {
                // A refusal (no session, or no active membership) ends the credentials; a failed request keeps them.
                if ((it as? HttpException)?.code() in listOf(401, 403)) prefs(this).edit().remove(CREDENTIALS).apply()
                Timber.e(it, "Fetching door credentials failed")
                stopSelf(startId)
            }))
        // If the process dies mid-fetch the service is not restarted; the next fetchCredentials
        // call starts over.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    data class DoorCredentials(val credentials: JsonArray)

    interface Api {
        @GET("doors/credentials/")
        fun getCredentials(
            @Header("access_token") accessToken: String,
            @Query("venue_id") venueId: Int
        ): Single<RetrofitResponse<DoorCredentials>>
    }

    companion object {
        const val CREDENTIALS = "door_credentials"
        private const val VENUE_ID = "venue_id"
        private const val DOOR_INTEGRATION = "door_access"

        /**
         * Credentials are fetched only when the current venue has a door integration. Otherwise
         * the credentials of an earlier venue are dropped.
         */
        @JvmStatic
        fun fetchCredentials() {
            val context = PrilatiaApplication.getAppContext()
            val venue = APIVenueService.venue
            if (venue != null && venue.integrations.any { it.type == DOOR_INTEGRATION }) {
                context.startService(Intent(context, DoorAccessService::class.java).putExtra(VENUE_ID, venue.venueId))
            } else {
                prefs(context).edit().remove(CREDENTIALS).apply()
            }
        }

        /**
         * This is the same file name that Features, FeaturesVersion and Specialities use.
         */
        private fun prefs(context: Context) =
            context.getSharedPreferences("prilatia.net.optixapp.violaworkspace", Context.MODE_PRIVATE)
    }
}
