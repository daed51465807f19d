/*
 * Retry policy for presence report Singles, applied with compose. Each failure is counted, then
 * either answered with a timer, which subscribes to the report again, or passed on as the final
 * error.
 */
package prilatia.net.optixapp.geolocation.monitoring

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleTransformer

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.geolocation.utils.LocationsLog
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling

/**
 * A report that failed for a reason that may pass (no connection, a server fault) is sent again
 * after a growing delay, up to MAX_RETRIES times, while its measurement stays queued. Any other
 * failure, or the last one, goes on to the subscriber, which drops the measurement.
 */
class ReportErrorHandlingStrategy : SingleTransformer<Boolean, Boolean> {

    /**
     * Zipping with 1..MAX_RETRIES+1 numbers each failure, so the fourth failure is always passed
     * on, whatever its cause.
     */
    override fun apply(upstream: Single<Boolean>): Single<Boolean> = upstream.retryWhen { errors ->
        errors.zipWith(Flowable.range(1, MAX_RETRIES + 1)) { error, attempt -> Pair(error, attempt) }
            .flatMap { (error, attempt) ->
                if (attempt <= MAX_RETRIES && ErrorHandling.parseError(error).canRetry()) {
                    // The delay grows linearly: 2 s after the first failure, 4 s after the second,
                    // 6 s after the third.
                    val delay = RETRY_DELAY_SECONDS * attempt
                    LocationsLog.w("Presence report failed, retrying in ${delay}s: $error")
                    Flowable.timer(delay, TimeUnit.SECONDS)
                } else {
                    Flowable.error(error)
                }
            }
    }

    companion object {
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_SECONDS = 2L
    }
}
