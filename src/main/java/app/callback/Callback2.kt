/*
 * Declares callback interfaces: one reports completion or failure without data.
 */
package app.callback

interface Callback2 {
    fun onComplete()
    fun onError()
}
