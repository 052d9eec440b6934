/*
 * Declares a callback that receives a single integer result.
 */
package app.callback

interface IntCallback {
    fun onResult(result: Int)
}
