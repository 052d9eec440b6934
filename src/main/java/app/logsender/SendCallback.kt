/*
 * Connects the transfer outcome to the log store. On completion it deletes the sent batch by its
 * ids, joined with commas such as "3,4,7"; on error it passes an empty string; in both cases the
 * store's result goes to the callback.
 */
package app.logsender

import app.callback.Callback2
import app.callback.IntCallback
import com.skt.tid.common.data.ConvertData

internal class SendCallback(
    private val data: ConvertData,
    private val logSender: LogSender,
    private val callback: IntCallback
) :
    Callback2 {
    override fun onComplete() {
        val logCount = data.id.map { it.toInt() }
        val logsStr = logCount.joinToString(",")
        logSender.logStore.deleteErrorLogsByList(logsStr, callback)
    }

    override fun onError() {
        val emptyLogs = ""
        logSender.logStore.deleteErrorLogsByList(emptyLogs, callback)
    }

}
