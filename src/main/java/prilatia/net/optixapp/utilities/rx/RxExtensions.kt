/*
 * Shared stream helpers: thread setup, error logging, unwrapping the REST envelope, JSON
 * conversion and logo prefetching. unwrapOrParseError chains the threading, unwrap and
 * ErrorHandling.parseError, so a REST call finishes on the main thread with either the payload or
 * an ErrorInfo that carries its params and endpoint.
 */
package prilatia.net.optixapp.utilities.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import okhttp3.ResponseBody

import org.json.JSONObject

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfo
import prilatia.net.optixapp.utilities.errorHandling.ErrorOrigin
import prilatia.net.optixapp.venue.VenueManager

import timber.log.Timber

/**
 * Work subscribes on the io pool and results arrive on the main thread; only the subscribeOn
 * nearest the source takes effect, so applying this twice does not move the work again.
 */
fun <T : Any> Single<T>.withDefaultThreading(): Single<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Flowable<T>.withDefaultThreading(): Flowable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Maybe<T>.withDefaultThreading(): Maybe<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * Only the delivery moves to the main thread; the upstream keeps whatever thread it already runs
 * on.
 */
fun <T : Any> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())

/**
 * Logs the error and passes it on unchanged.
 */
fun <T : Any> Single<T>.logErrors(): Single<T> = doOnError { Timber.e(it) }

fun <T : Any> Flowable<T>.logErrors(): Flowable<T> = doOnError { Timber.e(it) }

/**
 * Yields the payload of the `{"response": ...}` envelope; a missing payload fails with an ErrorInfo.
 */
fun <T : Any> Single<RetrofitResponse<T>>.unwrap(): Single<T> = map {
    // This runs inside map, so the throw becomes an onError that carries this ErrorInfo.
    it.response ?: throw ErrorInfo(ErrorOrigin.API, "Empty Response", "The server sent no data. Please try again.")
}

/**
 * The payload of a REST call on the default threads; a failure becomes the ErrorInfo that carries
 * the request's params and endpoint.
 */
fun <T : Any> Single<RetrofitResponse<T>>.unwrapOrParseError(params: Map<String, Any>, urlPart: String): Single<T> =
    withDefaultThreading().unwrap().onErrorResumeNext { throw ErrorHandling.parseError(it, params, urlPart) }

/**
 * Parses the body as a JSON object; when it is the `{"response": {...}}` envelope, the inner object
 * is returned.
 */
fun Single<ResponseBody>.convertToJson(): Single<JSONObject> = map { body ->
    val json = JSONObject(body.use { it.string() })
    // Any other object is returned whole, for example {"id": 3}; a body that is not a JSON object
    // fails the stream with JSONException.
    json.optJSONObject("response") ?: json
}

/**
 * Fetches each venue's logo into Picasso's caches, then passes the venue on. A venue without a logo
 * passes at once, and a failed fetch does not fail the stream.
 */
fun Flowable<Venue>.downloadVenueLogoImage(app: PrilatiaApplication, venueManager: VenueManager): Flowable<Venue> =
    concatMapSingle { venue ->
        val logoUrl = venue.logoUrl
        if (!logoUrl.isHttpUrl()) {
            Single.just(venue)
        } else {
            // A Picasso failure is logged and still completes, so one bad logo never stops later
            // venues. concatMapSingle waits for each fetch and keeps the venues in order.
            Completable.create { emitter ->
                Picasso.get().load(logoUrl).fetch(object : Callback {
                    override fun onSuccess() = emitter.onComplete()
                    override fun onError(e: Exception) {
                        Timber.w(e, "Venue logo download failed: %s", logoUrl)
                        emitter.onComplete()
                    }
                })
            }
                .onErrorComplete()
                .toSingleDefault(venue)
        }
    }
