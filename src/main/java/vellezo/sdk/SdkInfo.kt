package vellezo.sdk

/** The SDK's version, sent as sdk_ver. */
class SdkInfo {
    fun sdkVersion(): String = VERSION

    companion object {
        // The tree names no version number of its own.
        private const val VERSION = "1.0.0"
        val instance = SdkInfo()
    }
}
