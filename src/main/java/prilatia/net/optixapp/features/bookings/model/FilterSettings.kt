package prilatia.net.optixapp.features.bookings.model

import prilatia.net.optixapp.dataModels.Amenity
import prilatia.net.optixapp.fragment.TimeWithinWeekDaysFragment

/**
 * The choices a workspace search can filter by at one location.
 */
data class FilterSettings(
    val quantities: ArrayList<Int>,
    val prices: ArrayList<Int>,
    val pricePerHour: List<Double>,
    val amenities: ArrayList<Amenity>,
    val timeSlots: List<TimeWithinWeekDaysFragment>,
    val timeWithinWeekDays: List<TimeWithinWeekDaysFragment>
)
