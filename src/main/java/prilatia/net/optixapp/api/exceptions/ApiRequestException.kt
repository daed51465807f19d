package prilatia.net.optixapp.api.exceptions

/**
 * A request the app refuses or the server answered with an error; code is HTTP-like (401 = not allowed).
 */
class ApiRequestException(val code: Int, val title: String, override val message: String) : Exception(message)
