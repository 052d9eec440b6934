package co.vellezo.offerwall.api

import r.a.e_2
import r.a.g_2

abstract class ApiRepository {

    private object IoSchedulers : g_2<Any, Any> {
        override fun a(upstream: e_2<Any>): e_2<Any> {
            return upstream
                .s(r.a.r.a.b())
                .j(r.a.k.b.a.a())
        }
    }

    /**
     * One shared instance is reused for every element type through an unchecked cast, so no object
     * is built per call.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> applyIoSchedulers(): g_2<T, T> {
        return IoSchedulers as g_2<T, T>
    }
}
