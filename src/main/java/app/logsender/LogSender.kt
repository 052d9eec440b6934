/*
 * Stores error reports in a local database and uploads them in batches, one batch at a time.
 * sendErrorList turns an ErrorList into JSON, inserts it on the IO dispatcher and then calls
 * sendLogSilently. That method starts the single shared senderJob, which loads pending logs and
 * passes them to sendLogs. sendLogs hands the JSON to LoggerTransferTask with a SendCallback; once
 * the store's delete result comes back, the job is cleared and, on result 1, sending repeats for
 * the remaining logs. Builder assembles the ErrorList, and the companion holds the environment and
 * the job, which all instances share.
 */
package app.logsender

import android.content.Context
import android.content.pm.PackageManager
import app.callback.IntCallback
import app.logger.Logger
import app.logger.device.DeviceUtils
import app.repository.DatabaseManager
import com.google.gson.GsonBuilder
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.DeviceInfo
import com.skt.tid.common.data.Error
import com.skt.tid.common.data.ErrorList
import com.skt.tid.common.data.Optional
import com.skt.tid.common.data.SdkInfo
import com.skt.tid.common.data.VersionInfo
import com.skt.tid.common.network.LoggerTransferTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.PrintWriter
import java.io.StringWriter

/**
 * A null statDomain leaves the shared environment at whatever value it already holds.
 */
internal class LogSender(private val context: Context, private val statDomain: String?) {
    val logStore = DatabaseManager(context)
    /**
     * Created on the first send and reused for every later send by this instance.
     */
    private var transferTask: LoggerTransferTask? = null

    init {
        // The environment lives in the companion, so any instance built with a domain switches it
        // for every instance.
        if (statDomain != null) {
            environment = getEnvironmentFromStatDomain()
            Logger.logDebug("init statDomain:" + environment!!.url)
        }
    }

    /**
     * Takes the same class lock as sendLogSilently, so clearing the job cannot interleave with the
     * running check; resetting to null is what lets the next sendLogSilently start a job.
     */
    private fun cancelSenderJob() {
        synchronized(LogSender::class.java) {
            if (senderJob != null) {
                senderJob!!.cancel()
            }
            senderJob = null
        }
    }

    private fun getEnvironmentFromStatDomain(): Environment {
        if (statDomain == null) {
            return Environment.PROD
        }

        // The order of checks decides overlaps: a domain containing both "dev" and "stg" gives
        // DEV, "qa.host" gives STG, and anything else gives PROD.
        return when {
            statDomain.contains("dev") -> Environment.DEV
            statDomain.contains("stg") || statDomain.contains("qa") == true -> Environment.STG
            else -> Environment.PROD
        }
    }

    /**
     * Takes a batch loaded by the sender job, serializes it and uploads it, and the transfer
     * result drives deletion and the next round.
     */
    private fun sendLogs(convertData: ConvertData) {
        var errorString: String? = null

        try {
            val gson = GsonBuilder().disableHtmlEscaping().create()
            errorString = gson.toJson(convertData)
        } catch (e: Exception) {
            Logger.log(3, "CommonUtils", e.message)
        }

        if (errorString == null) {
            return
        }

        Logger.log(
            1,
            "_SSOCommon_",
            "errorString:$errorString"
        )

        val resultCallback = object : IntCallback {
            override fun onResult(result: Int) {
                // Clearing the job first is required: without it the sendLogSilently below would
                // see a running job, log "is Running" and stop sending the remaining logs.
                cancelSenderJob()
                // 1: the sent logs were deleted from the store
                if (result == 1) {
                    Logger.log(
                        1,
                        "_SSOCommon_",
                        "selected logs have been deleted. Retry send remain logs."
                    )
                    sendLogSilently()
                } else {
                    Logger.log(1, "_SSOCommon_", "send fail")
                }
            }
        }

        // SendCallback deletes the batch from the store and then forwards the store's result to
        // resultCallback.
        val sendCallback = SendCallback(convertData, this, resultCallback)
        if (transferTask == null) {
            transferTask = LoggerTransferTask(context)
        }

        transferTask?.sendLog(errorString, sendCallback)
    }

    /**
     * A null list or one that fails to serialize is dropped without being stored; only a positive
     * insert result triggers a send attempt.
     */
    fun sendErrorList(errorList: ErrorList?) {
        try {
            if (errorList == null) {
                return
            }

            var errorString: String? = null
            try {
                val gson = GsonBuilder().disableHtmlEscaping().create()
                errorString = gson.toJson(errorList)
            } catch (e: Exception) {
                Logger.log(3, "CommonUtils", e.message)
            }

            errorString ?: return

            val logJson = errorString

            // Each call opens a new scope that is not tied to any lifecycle, so the insert
            // proceeds even if the caller goes away.
            CoroutineScope(Dispatchers.IO).launch {
                val insertLog = logStore.insertErrorLog(logJson)
                if (insertLog > 0) {
                    sendLogSilently()
                }
            }
        } catch (e: Exception) {
            Logger.log(3, "_SSOCommon_", e.message)
        }
    }

    /**
     * Only one sender job runs at a time across all instances; a call made while a job is set
     * returns right away.
     */
    fun sendLogSilently() {
        try {
            synchronized(LogSender::class.java) {
                if (senderJob != null) {
                    Logger.log(1, "_SSOCommon_", "senderLogJob is Running")
                    return
                }

                // The LAZY start, with start() called inside the lock, makes sure senderJob holds
                // this job before its body can reach cancelSenderJob.
                senderJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
                    val loadErrorLog = logStore.selectErrorLog()

                    val id = loadErrorLog?.id
                    // With nothing pending, the job clears itself so that a later insert can start
                    // a new send.
                    if (loadErrorLog == null || id.isNullOrEmpty()) {
                        Logger.log(1, "_SSOCommon_", "No logs to send.")
                        cancelSenderJob()
                        return@launch
                    }

                    Logger.log(
                        1,
                        "_SSOCommon_",
                        "Total number of logs : " + id.size
                    )
                    // senderJob stays set while the upload is in flight, so no second batch starts
                    // until the result callback clears it.
                    sendLogs(loadErrorLog)
                }
                senderJob?.start()
            }
        } catch (e: Exception) {
            Logger.log(3, "_SSOCommon_", e.message)
        }
    }

    /**
     * Assembles an ErrorList. The with methods filter their input and return this for chaining,
     * while the set methods assign unchecked. Before build, sdkId and clientId must be non-null
     * (for example via withSdkInfo), and neither flag may be set to null; otherwise the !!
     * operators throw a NullPointerException.
     */
    class Builder(
        private val context: Context,
        private val errorCode: String,
        private val errorSubCode: String
    ) {
        private val maxStackTraceLines = 5
        /**
         * Both flags default to false, so build succeeds without withSdkInfo flags, but
         * setFirstFlag and setSecondFlag can still store null.
         */
        private var firstFlag: Boolean? = false
        private var secondFlag: Boolean? = false
        private var loginId: String? = null
        private var requestUri: String? = null
        private var fidoDeviceId: String? = null
        private var accessTokenInfo: String? = null
        private var requestData: String? = null
        private var browserPkgName = ""
        private var inAppBrowserVer = ""
        private var clientId: String? = null
        private var sdkId: String? = null
        private var sdkVersion = ""
        private var deviceId: String = ""
        private var exception: Throwable? = null

        fun setException(e: Throwable?) {
            exception = e
        }

        fun withException(e: Throwable?): Builder {
            if (e != null) {
                setException(e)
            }
            return this
        }

        fun setLoginId(loginId: String?) {
            this.loginId = loginId
        }

        fun setRequestUri(requestUri: String?) {
            this.requestUri = requestUri
        }

        fun setFidoDeviceId(fidoDeviceId: String?) {
            this.fidoDeviceId = fidoDeviceId
        }

        fun setAccessToken(accessTokenInfo: String?) {
            this.accessTokenInfo = accessTokenInfo
        }

        fun setRequestData(requestData: String?) {
            this.requestData = requestData
        }

        fun setBrowserPkgName(name: String) {
            this.browserPkgName = name
        }

        fun getBrowserPkgName(): String {
            return browserPkgName
        }

        fun setInAppBrowserVer(version: String) {
            this.inAppBrowserVer = version
        }

        fun setSdkVersion(version: String) {
            this.sdkVersion = version
        }

        fun setDeviceId(deviceId: String) {
            this.deviceId = deviceId
        }

        fun setSdkId(sdkId: String?) {
            this.sdkId = sdkId
        }

        fun setClientId(clientId: String?) {
            this.clientId = clientId
        }

        fun setFirstFlag(firstFlag: Boolean?) {
            this.firstFlag = firstFlag
        }

        fun setSecondFlag(secondFlag: Boolean?) {
            this.secondFlag = secondFlag
        }

        /**
         * Rejects null, the literal "null" in any letter case, and blank text: "  " and "NULL"
         * give false, while " a " gives true.
         */
        fun isValidText(value: String?): Boolean {
            return value != null &&
                    !value.equals("null", true) && value.trim().length > 0
        }

        fun withLoginId(id: String?): Builder {
            if (isValidText(id)) {
                setLoginId(id)
            }
            return this
        }

        fun withRequestUri(uri: String?): Builder {
            if (isValidText(uri)) {
                setRequestUri(uri)
            }
            return this
        }

        fun withFidoDeviceId(fidoId: String?): Builder {
            if (isValidText(fidoId)) {
                setFidoDeviceId(fidoId)
            }
            return this
        }

        fun withAccessToken(token: String?): Builder {
            if (isValidText(token)) {
                setAccessToken(token)
            }
            return this
        }

        fun withRequestData(data: String?): Builder {
            if (isValidText(data)) {
                setRequestData(data)
            }
            return this
        }

        /**
         * An invalid name stores the marker "N" and takes the version from
         * DeviceUtils.getDefaultVersion. Otherwise the installed package's versionName is looked
         * up, and a package that is not installed leaves the version as "".
         */
        fun withBrowserPackage(packageName: String?): Builder {
            if (isValidText(packageName)) {
                setBrowserPkgName(packageName ?: "")
            } else {
                setBrowserPkgName("N")
            }

            var version = ""
            if (this.getBrowserPkgName() == "N") {
                version = DeviceUtils.getDefaultVersion(getContext())
            } else {
                val packageManager = context.packageManager
                val applicationInfo = this.getBrowserPkgName()

                try {
                    version = packageManager.getPackageInfo(applicationInfo, 0).versionName!!
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }

            setInAppBrowserVer(version)
            return this
        }

        fun withSdkVersion(version: String): Builder {
            setSdkVersion(version)
            return this
        }

        fun withDeviceId(deviceId: String): Builder {
            setDeviceId(deviceId)
            return this
        }

        fun withSdkInfo(
            sdkId: String?,
            clientId: String?,
            firstFlag: Boolean?,
            secondFlag: Boolean?
        ): Builder {
            if (isValidText(sdkId)) {
                setSdkId(sdkId)
            }
            if (isValidText(clientId)) {
                setClientId(clientId)
            }
            if (firstFlag != null) {
                setFirstFlag(firstFlag)
            }
            if (secondFlag != null) {
                setSecondFlag(secondFlag)
            }
            return this
        }

        /**
         * The app version comes from the host package, while the SDK version, device id and
         * browser fields stay "" unless they were set.
         */
        fun build(): ErrorList {
            val error = Error(errorCode, errorSubCode)

            val appVersion = DeviceUtils.getAppVersion(context, context.packageName)
            val versionInfo = VersionInfo(appVersion, sdkVersion)

            val sdkInfo = SdkInfo(
                this.sdkId!!,
                this.clientId!!,
                firstFlag!!,
                secondFlag!!
            )

            val deviceInfo =
                DeviceInfo(deviceId, DeviceUtils.getDeviceIdentifier(context))

            val optional = Optional()

            exception?.let { e ->
                val maxLines = maxStackTraceLines

                val sw = StringWriter()
                val pw = PrintWriter(sw)
                e.printStackTrace(pw)
                val stackTrace = sw.toString().trim().split("\n")
                // keep only the first maxLines lines of the stack trace
                val stackTraceBuilder = StringBuilder()
                for (i in stackTrace.indices) {
                    if (i >= maxLines) {
                        break
                    }
                    stackTraceBuilder.append(stackTrace[i])
                }

                optional.errorContent = stackTraceBuilder.toString()
            }

            // Only values that passed the filters (or were set directly) are copied; the browser
            // fields are always written, as "" if withBrowserPackage was never called.
            loginId?.let { optional.loginId = it }
            requestUri?.let { optional.requestURI = it }
            fidoDeviceId?.let { optional.fidoDeviceId = it }
            accessTokenInfo?.let { optional.accessTokenInfo = it }
            requestData?.let { optional.requestData = it }

            optional.browserPkgName = browserPkgName
            optional.inAppBrowserVer = inAppBrowserVer

            return ErrorList(error, versionInfo, sdkInfo, deviceInfo, optional)
        }

        fun getContext(): Context {
            return context
        }
    }

    /**
     * Both fields are process-wide: environment is written by any instance with a domain, and
     * senderJob is guarded by the LogSender class lock.
     */
    companion object {
        private var environment = Environment.PROD
        fun getEnvironment(): Environment {
            return environment
        }

        /**
         * JvmStatic lets Java callers invoke this as LogSender.setDebugEnabled.
         */
        @JvmStatic
        fun setDebugEnabled(enabled: Boolean) {
            Logger.debugEnabled = enabled
        }

        private var senderJob: Job? = null
    }

    /**
     * In this class, the url is read only for the debug line logged by init.
     */
    enum class Environment(val url: String) {
        DEV("https://events-dev.example"),
        STG("https://events-stg.example"),
        PROD("https://events.example")
    }
}
