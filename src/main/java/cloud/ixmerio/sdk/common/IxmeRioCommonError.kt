package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/**
 * The SDK's error: a code and a message, from an [IxmeRioCommonErrorData] or from a server reply.
 */
@Keep
class IxmeRioCommonError(
    val code: Int,
    override val message: String?,
    cause: Throwable? = null
) : Exception(message, cause) {
    constructor(data: IxmeRioCommonErrorData) : this(data.code, data.message)
    constructor(data: IxmeRioCommonErrorData, cause: Throwable?) : this(data.code, data.message, cause)
}

@Keep
enum class IxmeRioCommonErrorData(val code: Int, val message: String) {
    NOT_INITIALIZED_ACCESS_KEY(-1000, "The access key is not set."),
    NOT_INITIALIZED_CONFIG(-1001, "The SDK configuration could not be loaded."),
    UNSUPPORTED_OS_PIP_MODE(-2000, "Picture-in-picture is not supported on this OS version."),
    FAILED_NETWORK(-3000, "The network request failed."),
    FAILED_JSON_PARSING(-3001, "The server reply could not be parsed."),
    FAILED_PLAYER(-4000, "The video player failed."),
    REQUIRED_COMPONENT_ACTIVITY(-5000, "A ComponentActivity is required."),
    UNEXPECTED_ERROR(-9999, "An unexpected error occurred.");
}
