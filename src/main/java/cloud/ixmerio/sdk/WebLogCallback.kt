package cloud.ixmerio.sdk

/**
 * Sends web-side log lines to the internal log, tagged WEB, through one shared instance.
 */
internal class WebLogCallback : (String) -> Unit {
    override fun invoke(it: String) {
        IxmeRio.logInternal("IxmeRioLogType.WEB", it)
    }

    companion object {
        val instance = WebLogCallback()
    }
}
