package co.ab180.airbridge.internal.device

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's identifiers: the SDK's own UUID and the store advertising ids. */
interface AdvertisingIdProvider {
    suspend fun getGoogleAdvertisingIdResult(): AdvertisingIdResult?

    suspend fun getHuaweiAdvertisingIdResult(): AdvertisingIdResult?

    suspend fun getUUID(): String

    data class AdvertisingIdResult(val advertisingId: String, val isLimitAdTrackingEnabled: Boolean)
}

/**
 * Reads the advertising ids from Google Play services and Huawei HMS (null where the service is
 * missing) and keeps a random UUID made on first use.
 */
internal class DeviceIdProvider(private val context: Context) : AdvertisingIdProvider {
    private val prefs = context.getSharedPreferences("airbridge-device", Context.MODE_PRIVATE)

    override suspend fun getGoogleAdvertisingIdResult(): AdvertisingIdProvider.AdvertisingIdResult? =
        withContext(Dispatchers.IO) {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                info.id?.let { AdvertisingIdProvider.AdvertisingIdResult(it, info.isLimitAdTrackingEnabled) }
            } catch (e: Exception) {
                null
            }
        }

    override suspend fun getHuaweiAdvertisingIdResult(): AdvertisingIdProvider.AdvertisingIdResult? =
        withContext(Dispatchers.IO) {
            try {
                // HMS is not a dependency: reached by name, absent on devices without it.
                val client = Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient")
                val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
                val id = info.javaClass.getMethod("getId").invoke(info) as String? ?: return@withContext null
                val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
                AdvertisingIdProvider.AdvertisingIdResult(id, limited)
            } catch (e: Exception) {
                null
            }
        }

    override suspend fun getUUID(): String = synchronized(this) {
        prefs.getString(KEY_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_UUID, it).apply()
        }
    }

    private companion object {
        const val KEY_UUID = "uuid"
    }
}
