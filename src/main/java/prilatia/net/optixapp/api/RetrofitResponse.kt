package prilatia.net.optixapp.api

/**
 * Envelope of every successful REST reply: `{"response": <payload>}`.
 */
data class RetrofitResponse<T>(val response: T?)
