/*
 * Reads the since-boot nanosecond clock, which keeps counting in deep sleep, through an injectable
 * object.
 */
package prilatia.net.optixapp.utilities

import android.os.SystemClock

import javax.inject.Inject

class TimeSource @Inject constructor() {

    /**
     * Same clock as Location.getElapsedRealtimeNanos, so the two can be compared.
     */
    fun elapsedNanos(): Long = SystemClock.elapsedRealtimeNanos()
}
