/*
 * Gathers install referrer data from five sources (Facebook, Google Play, ONE store, Huawei and
 * Galaxy Store) behind the InstallReferrerSource interface. Each public getter switches to the IO
 * dispatcher, calls a private fetcher that maps a client's details into the matching
 * InstallReferrerSource record, and logs the referrer URI only when a record comes back. Fetchers
 * catch exceptions and return null, except the Facebook one, which returns a record holding the
 * error message. Google, Huawei and Galaxy Store clients sit in SuspendLazy holders. The ONE store
 * client is built with the object, and close() resets the holders and closes that client.
 */
package co.ab180.airbridge.internal.device

import android.content.Context
import android.net.Uri
import co.ab180.airbridge.internal.Logger
import co.ab180.airbridge.internal.referrer.facebook.client.FacebookInstallReferrerClient
import co.ab180.airbridge.internal.referrer.galaxystore.client.GalaxyStoreInstallReferrerClient
import co.ab180.airbridge.internal.referrer.google.client.GoogleInstallReferrerClient
import co.ab180.airbridge.internal.referrer.huawei.client.HuaweiInstallReferrerClient
import co.ab180.airbridge.internal.referrer.onestore.client.OneStoreInstallReferrerClient
import co.ab180.airbridge.internal.util.SuspendLazy
import org.koin.java.KoinJavaComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReferrerInfoImpl : InstallReferrerSource {
    /**
     * Koin must be able to supply a Context by the time this class is constructed, because
     * oneStoreClient reads it during initialisation.
     */
    private val context: Lazy<Context> = KoinJavaComponent.inject(Context::class.java)

    private fun getContextInstance(): Context = context.value

    private suspend fun fetchFacebookInstallReferrer(className: String?): InstallReferrerSource.FacebookReferrer? =
        withContext(Dispatchers.IO) {
            // A null class name returns null at once, without building a Facebook client.
            if (className == null) return@withContext null
            try {
                val referrerClient = FacebookInstallReferrerClient(getContextInstance(), className)
                val referrerDetails = referrerClient.getFacebookInstallReferrerDetails()
                InstallReferrerSource.FacebookReferrer(
                    gclid = referrerDetails.gclid,
                    clickTimestamp = referrerDetails.clickTimestamp,
                    referrerUri = referrerDetails.referrerUri
                )
            } catch (e: Exception) {
                // A failure still yields a record, carrying only the exception message, so the
                // public getter treats it as a result and logs it.
                InstallReferrerSource.FacebookReferrer(error = e.message)
            }
        }

    private val googleReferrerLazy = SuspendLazy {
        GoogleInstallReferrerClient(getContextInstance())
    }

    private suspend fun fetchGoogleInstallReferrer(): InstallReferrerSource.GoogleReferrer? =
        withContext(Dispatchers.IO) {
            try {
                // Whatever get() yields supplies the referrer fields. A null value here means no
                // Google referrer.
                val referrerDetails = googleReferrerLazy.get()
                    ?: return@withContext null
                // A missing referrerUri aborts the whole withContext block with null, so a Google
                // record never carries a null URI. The other six values pass through unchanged.
                InstallReferrerSource.GoogleReferrer(
                    referrerDetails.referrerUri ?: return@withContext null,
                    referrerDetails.referrerClickTimestampSeconds,
                    referrerDetails.installBeginTimestampSeconds,
                    referrerDetails.referrerClickTimestampServerSeconds,
                    referrerDetails.installBeginTimestampServerSeconds,
                    referrerDetails.googlePlayInstantParam,
                    referrerDetails.installVersion
                )
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Created eagerly, unlike the other clients, and the same instance is handed to every ONE
     * store query and to close().
     */
    private val oneStoreClient = OneStoreInstallReferrerClient(getContextInstance())

    private suspend fun queryOneStoreReferrer(client: OneStoreInstallReferrerClient): InstallReferrerSource.OneStoreReferrer? =
        withContext(Dispatchers.IO) {
            try {
                // use closes the client when the block ends, including when the details call
                // throws.
                client.use { c ->
                    c.getOneStoreInstallReferrerDetails()
                        ?.let {
                            // Both originStore and referrerUri are required. Either one missing
                            // returns null from the whole fetch rather than a partial record.
                            InstallReferrerSource.OneStoreReferrer(
                                originStore = it.originStore ?: return@withContext null,
                                referrerUri = it.referrerUri ?: return@withContext null,
                                referrerClickTimestampSeconds = it.referrerClickTimestampSeconds,
                                installBeginTimestampSeconds = it.installBeginTimestampSeconds
                            )
                        }
                }
            } catch (e: Exception) {
                null
            }
        }

    private val huaweiAidlLazy = SuspendLazy {
        HuaweiInstallReferrerClient(getContextInstance())
    }

    private suspend fun fetchHuaweiInstallReferrer(): InstallReferrerSource.HuaweiReferrer? {
        return withContext(Dispatchers.IO) {
            // Falls back to the content provider when the AIDL service gives no referrer
            fetchHuaweiAidlReferrer() ?: fetchHuaweiContentResolverReferrer()
        }
    }

    private suspend fun fetchHuaweiAidlReferrer(): InstallReferrerSource.HuaweiReferrer? =
        withContext(Dispatchers.IO) {
            try {
                val referrerDetails = huaweiAidlLazy.get() ?: return@withContext null
                // The AIDL timestamps are divided by 1000 with integer division, so 1700000000123
                // becomes 1700000000, and a null timestamp becomes 0.
                InstallReferrerSource.HuaweiReferrer(
                    referrerUri = referrerDetails.referrerUri ?: return@withContext null,
                    referrerClickTimestampSeconds = referrerDetails.referrerClickTimestampSeconds?.div(1000) ?: 0,
                    installBeginTimestampSeconds = referrerDetails.installBeginTimestampSeconds?.div(1000) ?: 0
                )
            } catch (e: Exception) {
                null
            }
        }

    private suspend fun fetchHuaweiContentResolverReferrer(): InstallReferrerSource.HuaweiReferrer? =
        withContext(Dispatchers.IO) {
            // The content provider is queried with no projection and the app's package name as the
            // only selection argument, so columns are read by position below.
            val contentUri = Uri.parse("content://com.huawei.appmarket.commondata/item/5")
            val packageName = getContextInstance().packageName
            try {
                // A null cursor means the provider is absent or returned nothing, and the fetch
                // returns null.
                val cursor = getContextInstance().contentResolver.query(
                    contentUri,
                    null,
                    null,
                    arrayOf(packageName),
                    null
                ) ?: return@withContext null

                cursor.use {
                    // Only the first row is read: column 0 is the URI, and columns 1 and 2 are
                    // timestamps stored as strings. Unlike the AIDL path, these are used without
                    // division. A non-numeric string makes toLong throw, which the catch turns
                    // into null.
                    it.moveToFirst()
                    InstallReferrerSource.HuaweiReferrer(
                        referrerUri = it.getString(0),
                        referrerClickTimestampSeconds = it.getString(1)?.toLong() ?: 0,
                        installBeginTimestampSeconds = it.getString(2)?.toLong() ?: 0
                    )
                }
            } catch (e: Exception) {
                null
            }
        }

    private val galaxyStoreLazy = SuspendLazy {
        GalaxyStoreInstallReferrerClient(getContextInstance())
    }

    private suspend fun fetchGalaxyStoreInstallReferrer(): InstallReferrerSource.GalaxyStoreReferrer? =
        withContext(Dispatchers.IO) {
            try {
                galaxyStoreLazy.get()
                    ?.let {
                        // A missing referrerUri returns null for the whole fetch, while the
                        // timestamps are copied as given.
                        InstallReferrerSource.GalaxyStoreReferrer(
                            referrerUri = it.referrerUri ?: return@withContext null,
                            referrerClickTimestampSeconds = it.referrerClickTimestampSeconds,
                            installBeginTimestampSeconds = it.installBeginTimestampSeconds
                        )
                    }
            } catch (e: Exception) {
                null
            }
        }

    override suspend fun getFacebookInstallReferrer(className: String?): InstallReferrerSource.FacebookReferrer? {
        return withContext(Dispatchers.IO) {
            // The debug log fires only for a non-null record, which includes the error-only
            // Facebook record.
            fetchFacebookInstallReferrer(className)
                ?.also { Logger.d("Facebook install referrer received : ${it.referrerUri}") }
        }
    }

    override suspend fun getGoogleInstallReferrer(): InstallReferrerSource.GoogleReferrer? {
        return withContext(Dispatchers.IO) {
            fetchGoogleInstallReferrer()
                ?.also { Logger.d("Google install referrer received : ${it.referrerUri}") }
        }
    }

    override suspend fun getOneStoreInstallReferrer(): InstallReferrerSource.OneStoreReferrer? {
        return withContext(Dispatchers.IO) {
            queryOneStoreReferrer(oneStoreClient)
                ?.also { Logger.d("One store install referrer received : ${it.referrerUri}") }
        }
    }

    override suspend fun getHuaweiInstallReferrer(): InstallReferrerSource.HuaweiReferrer? {
        return withContext(Dispatchers.IO) {
            fetchHuaweiInstallReferrer()
                ?.also { Logger.d("Huawei install referrer received : ${it.referrerUri}") }
        }
    }

    override suspend fun getGalaxyStoreInstallReferrer(): InstallReferrerSource.GalaxyStoreReferrer? {
        return withContext(Dispatchers.IO) {
            fetchGalaxyStoreInstallReferrer()
                ?.also { Logger.d("Galaxy store install referrer received : ${it.referrerUri}") }
        }
    }

    /**
     * Releases every client this object holds: the three lazy holders through reset() and the
     * eagerly built ONE store client through close().
     */
    override fun close() {
        googleReferrerLazy.reset()
        oneStoreClient.close()
        huaweiAidlLazy.reset()
        galaxyStoreLazy.reset()
    }
}
