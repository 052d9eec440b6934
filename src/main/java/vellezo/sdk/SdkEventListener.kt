/*
 * Listener with one no-argument event callback.
 */
package vellezo.sdk

interface SdkEventListener {

    fun onEvent()
}
