package cloud.ixmerio.sdk

/**
 * Forwards web console messages to the internal log as WEB type through one shared instance.
 */
internal class WebLogCallback : (message: String) -> Unit {
    override fun invoke(message: String) {
        IxmeRio.logInternal("IxmeRioLogType.WEB", message)
    }

    companion object {
        val instance = WebLogCallback()
    }
}
