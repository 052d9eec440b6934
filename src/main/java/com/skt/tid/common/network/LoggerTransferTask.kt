package com.skt.tid.common.network

import android.content.Context
import app.callback.Callback2
import app.logger.Logger
import app.logsender.LogSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts one batch of error reports (JSON) to the event-log host and reports the outcome.
 * The host is the LogSender environment's, unless [hostUrl] is set.
 */
class LoggerTransferTask(private val context: Context) {

    fun sendLog(json: String, callback: Callback2) {
        CoroutineScope(Dispatchers.IO).launch {
            val ok = try {
                val conn = URL((hostUrl ?: LogSender.getEnvironment().url) + LOG_PATH)
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                conn.disconnect()
                code in 200..299
            } catch (e: Exception) {
                Logger.log(3, "_SSOCommon_", e.message)
                false
            }
            if (ok) callback.onComplete() else callback.onError()
        }
    }

    companion object {
        const val LOG_PATH = "/log/v1/errors"

        /** Setting: the event-log host (e.g. a loopback stand-in); null means the environment's. */
        @JvmStatic
        var hostUrl: String? = null
    }
}
