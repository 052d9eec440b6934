/*
 * Reports the device's current network transport and publishes changes to a shared live data.
 * getConnectedType maps the active network to an IxmeRioNetworkType, using NetworkCapabilities
 * from Android M and the deprecated NetworkInfo before it, and isConnect and isConnectWifi each
 * read it once. registerDefaultNetworkCallback, on Android N and later, installs one
 * default-network callback kept in companion state and replaces any earlier one, and
 * unregisterNetworkCallback removes it. Callback events reach networkTypeLiveData only when the
 * given context is a LifecycleOwner that is not destroyed.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debounce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioNetworkChecker {
    companion object {

        private var callback: ConnectivityManager.NetworkCallback? = null
        private var networkTask: ((Unit) -> Unit)? = null

        val networkTypeLiveData = IxmeRioStaticLiveData<IxmeRioNetworkType>()

        /**
         * Returns null when the connectivity service, the active network or its details are
         * unavailable, and NONE for a transport outside the three listed.
         */
        private fun getConnectedType(context: Context) : IxmeRioNetworkType? {
            val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = mgr.activeNetwork ?: return null
                val networkCapabilities = mgr.getNetworkCapabilities(network) ?: return null

                // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transports
                // yields WIFI.
                when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        IxmeRioNetworkType.WIFI
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        IxmeRioNetworkType.CELLULAR
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                        IxmeRioNetworkType.ETHERNET
                    else -> IxmeRioNetworkType.NONE
                }
            }
            else {

                val networkInfo = @Suppress("DEPRECATION") mgr.activeNetworkInfo ?: return null

                when (networkInfo.type) {
                    ConnectivityManager.TYPE_MOBILE ->
                        IxmeRioNetworkType.CELLULAR
                    ConnectivityManager.TYPE_WIFI ->
                        IxmeRioNetworkType.WIFI
                    ConnectivityManager.TYPE_ETHERNET ->
                        IxmeRioNetworkType.ETHERNET
                    else -> IxmeRioNetworkType.NONE
                }
            }
        }

        /**
         * An unknown state (a null type) counts as connected, so only an explicit NONE returns
         * false.
         */
        fun isConnect(context: Context) : Boolean {
            return getConnectedType(context)?.let {
                it != IxmeRioNetworkType.NONE
            } ?:  true
        }

        fun isConnectWifi(context: Context) : Boolean {
            return getConnectedType(context)?.let {
                it == IxmeRioNetworkType.WIFI
            } ?:  true
        }

        /**
         * Requires API N because registerDefaultNetworkCallback exists only from that level, and
         * earlier versions do nothing here.
         */
        fun registerDefaultNetworkCallback(context: Context) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
                val owner = context as? LifecycleOwner
                // Stays null when the context is not a LifecycleOwner, so link changes then
                // publish nothing.
                networkTask = owner?.let { lifecycleOwner ->
                    debounce(500L, lifecycleOwner.lifecycleScope) { _: Unit ->

                        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                            return@debounce
                        }
                        // Re-reads the type on the main dispatcher, and a null type leaves the
                        // last published value in place.
                        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            val type = getConnectedType(context) ?: return@launch
                            networkTypeLiveData.value = type
                        }
                    }
                }
                // Drops the previous registration first, so repeated calls keep a single callback
                // with the manager.
                callback?.let {
                    mgr.unregisterNetworkCallback(it)
                }
                callback = object : ConnectivityManager.NetworkCallback(){
                    override fun onLinkPropertiesChanged(
                        network: Network,
                        linkProperties: LinkProperties
                    ) {
                        super.onLinkPropertiesChanged(network, linkProperties)
                        // Link changes only trigger the task, and the type itself is read when the
                        // task runs.
                        networkTask?.invoke(Unit)
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        (context as? LifecycleOwner)?.let { owner ->
                            if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return

                            // Loss publishes NONE directly instead of querying the manager.
                            owner.lifecycleScope.launch(Dispatchers.Main) {
                                networkTypeLiveData.value = IxmeRioNetworkType.NONE
                            }
                        }
                    }
                }
                callback?.let {
                    mgr.registerDefaultNetworkCallback(it)
                }
            }
        }

        fun unregisterNetworkCallback(context: Context) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                val mgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
                // Nothing is cleared when no callback was registered.
                callback?.let {
                    mgr.unregisterNetworkCallback(it)
                    networkTask = null
                    callback = null
                }
            }
        }
    }
}
