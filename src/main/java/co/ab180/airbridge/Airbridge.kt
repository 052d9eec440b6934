package co.ab180.airbridge

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.internal.AirbridgeRepository
import co.ab180.airbridge.internal.AirbridgeRepositoryImpl
import co.ab180.airbridge.internal.AttributionDataProvider
import co.ab180.airbridge.internal.AttributionImpl
import co.ab180.airbridge.internal.Chunk
import co.ab180.airbridge.internal.DeepLinkResolver
import co.ab180.airbridge.internal.DeeplinkerImpl
import co.ab180.airbridge.internal.LifecycleEvent
import co.ab180.airbridge.internal.LifecycleTracker
import co.ab180.airbridge.internal.device.AdvertisingIdProvider
import co.ab180.airbridge.internal.device.DeviceIdProvider
import co.ab180.airbridge.internal.device.InstallReferrerSource
import co.ab180.airbridge.internal.device.ReferrerInfoImpl
import co.ab180.airbridge.internal.storage.attribution.AttributionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * The SDK's entry: [init] builds its parts (repository, lifecycle tracking, attribution, deep
 * links, device info, user) and sets them going.
 */
object Airbridge {
    private var config: AirbridgeConfig? = null
    private var repository: AirbridgeRepository? = null
    private var attribution: AttributionDataProvider? = null
    private var deeplinker: DeepLinkResolver? = null
    private var referrerSource: InstallReferrerSource? = null
    private var deviceInfo: AirbridgeDeviceInfo = AirbridgeDeviceInfoNullImpl()
    private var currentUser: AirbridgeUser = AirbridgeUserNullImpl()
    private var lifecycleListener: LifecycleEvent.Listener? = null

    @JvmStatic
    @Synchronized
    fun init(app: Application, config: AirbridgeConfig) {
        close()
        val context: Context = app
        val store = AttributionStore(context)
        val idProvider: AdvertisingIdProvider = DeviceIdProvider(context)
        val repository: AirbridgeRepository = AirbridgeRepositoryImpl(context, config, store, idProvider)
        startKoin {
            modules(module {
                single { context }
                single { config }
                single { store }
                single { repository }
            })
        }
        this.config = config
        this.repository = repository
        val referrerSource = ReferrerInfoImpl()
        this.referrerSource = referrerSource
        val attribution = AttributionImpl()
        this.attribution = attribution
        deeplinker = DeeplinkerImpl()
        deviceInfo = AirbridgeDeviceInfoImpl(idProvider, referrerSource, attribution, store)
        currentUser = AirbridgeUserImpl(store)

        val listener = LifecycleEvent.Listener { chunk: Chunk ->
            repository.trackEvent(
                chunk.type.name, "airbridge.lifecycle", chunk.dataString,
                mapOf("action" to (chunk.action ?: ""), "referrer" to (chunk.referrer ?: "")),
                mapOf("disposed" to chunk.isDisposed, "time" to chunk.timeInMillis)
            )
        }
        LifecycleEvent.dispatcher.subscribe(listener)
        lifecycleListener = listener
        app.registerActivityLifecycleCallbacks(LifecycleTracker())
        repository.startSession()
        GlobalScope.launch(Dispatchers.IO) {
            repository.initialize()
            attribution.process()
        }
    }

    /** Hands a new push token (FCM) to the server. */
    @JvmStatic
    fun registerPushToken(token: String) {
        repository?.registerPushToken(token)
    }

    /** Resolves the intent's tracking link to its deep link; false when the SDK is not started. */
    @JvmStatic
    fun getDeeplink(intent: Intent, callback: AirbridgeCallback<Uri>): Boolean {
        val resolver = deeplinker ?: return false
        resolver.parse(intent, callback)
        return true
    }

    @JvmStatic
    fun getDeviceInfo(): AirbridgeDeviceInfo = deviceInfo

    @JvmStatic
    fun getCurrentUser(): AirbridgeUser = currentUser

    fun `getLifecycleIntegration$airbridge_release`(): AirbridgeLifecycleIntegration? = config?.lifecycleIntegration

    private fun close() {
        lifecycleListener?.let { LifecycleEvent.dispatcher.unsubscribe(it) }
        attribution?.close()
        referrerSource?.close()
        repository?.clear()
        GlobalContext.stopKoin()
    }
}
