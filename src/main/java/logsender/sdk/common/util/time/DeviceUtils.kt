/*
 * Formats the current moment as a timestamp with milliseconds and the device's zone offset.
 */
package logsender.sdk.common.util.time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Time stamps of error reports. */
object DeviceUtils {
    /**
     * A new formatter per call means concurrent callers share no formatter state; Locale.US keeps
     * the digits ASCII.
     */
    @JvmStatic
    fun currentTime(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US).format(Date())
}
