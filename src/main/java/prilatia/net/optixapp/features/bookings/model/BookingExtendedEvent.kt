package prilatia.net.optixapp.features.bookings.model

/**
 * Sent on the RxBus when a booking has been extended.
 */
data class BookingExtendedEvent(val bookingId: Int)
