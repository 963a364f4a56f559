/*
 * Adapts a coroutine Deferred to a CallbackToFutureAdapter future: attachCompleter gives the job a
 * listener holding the completer and the deferred, and returns a fixed debug label.
 */
package androidx.privacysandbox.ads.adservices.java.internal

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.JobSupport

class DeferredCompletionResolver(@JvmField val deferred: Deferred<*>) : CallbackToFutureAdapter.Resolver<Any?> {

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val listener = `CoroutineAdapterKt$asListenableFuture$1$1`(completer, deferred)
        (deferred as JobSupport).k(listener)
        return "Deferred.asListenableFuture"
    }
}
