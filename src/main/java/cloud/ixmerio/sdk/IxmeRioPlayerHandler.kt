/*
 * Provides an IxmeRioHandler whose navigation handling ignores every URL it receives.
 */
package cloud.ixmerio.sdk

import android.content.Context

class IxmeRioPlayerHandler: IxmeRioHandler {

    constructor() : super()

    override fun handleNavigation(context: Context, url: String) {
        // Does nothing.
    }

}
