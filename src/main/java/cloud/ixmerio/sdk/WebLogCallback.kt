package cloud.ixmerio.sdk

/**
 * Sends web-side log lines to the internal log, tagged WEB.
 */
object WebLogCallback : (String) -> Unit {
    override fun invoke(it: String) {
        IxmeRio.logInternal("IxmeRioLogType.WEB", it)
    }
}
