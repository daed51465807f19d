/*
 * Single shared venue slot; @Volatile lets every thread see the latest write.
 */
package prilatia.net.optixapp.api

import prilatia.net.optixapp.dataModels.Venue

/**
 * The venue loaded last by VenueAPI.getVenue; null until one has been loaded in this process.
 */
object APIVenueService {
    @JvmStatic
    @Volatile
    var venue: Venue? = null
}
