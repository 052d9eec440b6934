/*
 * Gives each repository one shared transformer that moves the subscription to the IO scheduler and
 * delivers results on the Android main thread.
 */
package co.vellezo.offerwall.api

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class ApiRepository {

    private object IoSchedulers : ObservableTransformer<Any, Any> {
        override fun apply(upstream: Observable<Any>): Observable<Any> {
            return upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T> applyIoSchedulers(): ObservableTransformer<T, T> {
        // A single instance serves every element type; the cast works for any T because the
        // transformer changes only the threads, never the items.
        return IoSchedulers as ObservableTransformer<T, T>
    }
}
