package vellezo.sdk

import android.app.Activity
import co.vellezo.offerwall.data.VellezoError

/** The host's callbacks: installs, participations, errors, and requests to log the user in. */
open class Listener {
    open fun onInstalled(packageName: String?) {}

    open fun onComplete() {}

    open fun onFailure(throwable: Throwable) {}

    open fun onError(throwable: Throwable) {}

    open fun onError(error: VellezoError) {}

    /** Asks the host to log the user in; the host then calls VellezoSdk.setUserId. */
    open fun requestUid(activity: Activity) {}
}

/** Told when the user id changes. */
interface Listener2 {
    fun onUserIdChanged()
}
