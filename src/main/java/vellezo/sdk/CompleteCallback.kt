/*
 * Callback with one no-argument method that signals some work has completed.
 */
package vellezo.sdk

interface CompleteCallback {

    fun onComplete()
}
