/*
 * ErrorHandling builds these, and streams throw them as exceptions. Once built, only
 * requestParameters, requestUrl and technicalDetail can change.
 */
package prilatia.net.optixapp.utilities.errorHandling

/**
 * An error ready to be shown: [title] and [message] are the texts for the user, falling back to the
 * error type's defaults. The constructor's `message` is the title-like text and `userMessage` the
 * user-facing text; className and info, when given, make up [technicalDetail].
 */
class ErrorInfo(
    val origin: ErrorOrigin,
    message: String?,
    userMessage: String?,
    className: String? = null,
    info: String? = null,
    val errorType: ErrorType = ErrorType.GENERIC,
    val errorCode: String? = null,
    val extraErrorInfo: Map<String, Any?>? = null,
    val technicalError: String? = null,
    val response: String? = null,
    cause: Throwable? = null
) : Exception(userMessage ?: message, cause) {

    /**
     * For the app's own errors: the message given is the user text, and a null title falls back to
     * the type's default.
     */
    constructor(type: ErrorType, origin: ErrorOrigin, title: String?, message: String) :
            this(origin, title, message, errorType = type)

    val defaultTitle: String = errorType.defaultTitle
    val defaultMessage: String = errorType.defaultMessage
    val title: String = message ?: defaultTitle
    /**
     * Overrides Throwable.message, so getMessage() gives the user text or the type's default and
     * is never null.
     */
    override val message: String = userMessage ?: defaultMessage

    var requestParameters: Map<String, Any?>? = null
    var requestUrl: String? = null
    /**
     * Example: className "Foo" and info "bad" give "Foo: bad"; either one alone is used bare;
     * neither gives null, not an empty string.
     */
    var technicalDetail: String? = listOfNotNull(className, info).joinToString(": ").ifEmpty { null }

    /**
     * Connection failures and server faults may pass on a second try; the rest will not.
     */
    fun canRetry(): Boolean = errorType == ErrorType.NETWORK || errorType == ErrorType.SERVER
}
