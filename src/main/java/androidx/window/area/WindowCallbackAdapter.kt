/*
 * Implements many single-method callback interfaces in one class. Where one interface method
 * serves several uses, variant picks the body, and first and second carry the captured values that
 * each body casts back to the type it needs. The bodies turn an activity result into a JSON-RPC
 * reply, handle Firebase Remote Config fetch results and realtime connection attempts, store a
 * cache container, forward Sentry scope and ID calls, create components inside a trace section,
 * and pass arguments on to device and upload helpers. The class holds no mutable state of its own.
 * Shared state lives in the objects passed in, and several bodies lock on those objects before
 * writing to them.
 */
package androidx.window.area

import android.os.Trace
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.window.extensions.core.util.function.Consumer
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigServerException
import com.google.firebase.remoteconfig.internal.ConfigCacheClient
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import com.google.firebase.remoteconfig.internal.ConfigSharedPrefsClient
import com.peltelix.sdk.JsonRpcError
import com.peltelix.sdk.JsonRpcErrorResponse
import com.peltelix.sdk.JsonRpcRequest
import com.peltelix.sdk.JsonRpcResponse
import com.peltelix.sdk.OAuthResult
import com.peltelix.sdk.RPCInterface
import com.peltelix.sdk.RPCInterfaceKt
import com.thingclips.sdk.bluetooth.bdqqqbp
import com.thingclips.sdk.bluetooth.dbpppqd
import com.thingclips.sdk.bluetooth.ddbbppb
import com.thingclips.sdk.bluetooth.dddbppd
import com.thingclips.sdk.bluetooth.ddqqbbq
import com.thingclips.sdk.device.cache.SmartCacheEntityManager
import com.thingclips.sdk.device.cache.SmartCacheRelationManager
import com.thingclips.sdk.device.pdqbqdq
import com.thingclips.sdk.device.pqqpdpp
import com.thingclips.sdk.device.qbqqdqq
import com.thingclips.smart.android.blemesh.bean.BLEUpgradeBean
import com.thingclips.smart.cache.bean.CacheObj
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.AnrV2Integration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.cache.AndroidEnvelopeCache
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.protocol.SentryId
import io.sentry.util.HintUtils
import io.sentry.util.LazyEvaluator
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID

/**
 * Shared callback holder; [variant] selects which callback body runs on [first] and [second].
 */
class WindowCallbackAdapter(
    @JvmField val variant: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Consumer<Any?>, SynchronizationGuard.CriticalSection<Any?>, SuccessContinuation<Any?, Any?>,
    Continuation<Any?, Any?>, ActivityResultCallback<ActivityResult>, ddbbppb, qbqqdqq.pdqppqb,
    HintUtils.SentryConsumer<Any?>, Scope.IWithTransaction, ScopeCallback, LazyEvaluator.Evaluator<Any>,
    ComponentFactory<Any?>, SmartCacheRelationManager.bdpdqbp {

    override fun onActivityResult(result: ActivityResult) {
        val rpcInterface = first as RPCInterface
        val request = second as JsonRpcRequest.OAuthRequest
        val id = request.c
        // A missing result intent and a missing return_uri extra both give null here, so either
        // case produces the error response.
        val returnUri = result.data?.getStringExtra("return_uri")
        if (returnUri == null) {
            // The error carries its default values and reuses the request id, so the caller can
            // still match the reply; it is encoded with the same Json instance as a success and
            // passed to rpcInterface.a the same way.
            val error = JsonRpcError()
            val response = JsonRpcErrorResponse(error, id)
            val s = RPCInterfaceKt.a.encodeToString(JsonRpcErrorResponse.Companion.serializer(), response)
            Log.d("RPCInterface", "RPC error response: " + s)
            rpcInterface.a(s)
            return
        }
        val oauthResult = OAuthResult(returnUri)
        val response = JsonRpcResponse(oauthResult, id)
        // The generic response serializer needs the OAuthResult serializer for its payload type.
        val serializer = JsonRpcResponse.Companion.serializer(OAuthResult.Companion.serializer())
        val s = RPCInterfaceKt.a.encodeToString(serializer, response)
        Log.d("RPCInterface", "RPC response: " + s)
        rpcInterface.a(s)
    }

    /**
     * Receives the scope's current transaction, which may be null, and forwards it together with
     * the captured scope and listener.
     */
    override fun accept(transaction: ITransaction?) {
        val listener = first as SentryGestureListener?
        SentryGestureListener.d(second as IScope?, transaction, listener)
    }

    override fun create(container: ComponentContainer): Any? {
        val name = first as String?
        val component = second as Component<*>
        // The section name comes from first, and endSection runs in finally, so a factory that
        // throws still leaves begin and end paired.
        try {
            Trace.beginSection(name)
            return component.f.create(container)
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Forwards the captured pair plus the three callback arguments unchanged.
     */
    override fun bdpdqbp(source: bdqqqbp?, key: String?, target: dddbppd?) {
        dbpppqd.a(first as dbpppqd?, second as ddqqbbq?, source, key, target)
    }

    /**
     * Ignores the preceding result. Under the cache client's own lock it stores a completed task
     * holding the container in cacheClient.c, then returns another completed task with the same
     * container, which may be null.
     */
    override fun then(result: Any?): Task<Any?> {
        val cacheClient = first as ConfigCacheClient
        val container = second as ConfigContainer?
        synchronized(cacheClient) {
            cacheClient.c = Tasks.forResult(container)
        }
        return Tasks.forResult<Any?>(container)
    }

    override fun then(task: Task<Any?>): Any? {
        // Variant 4 forwards the finished task to fetchHandler.b with 0L and the custom headers,
        // variant 5 records the fetch outcome, and any other variant handles one realtime
        // connection attempt.
        when (variant) {
            4 -> {
                val fetchHandler = first as ConfigFetchHandler
                @Suppress("UNCHECKED_CAST")
                val customHeaders = second as HashMap<String, String>?
                return fetchHandler.b(task, 0L, customHeaders)
            }
            5 -> {
                val fetchHandler = first as ConfigFetchHandler
                val fetchTime = second as Date
                // Values written to last_fetch_status: -1 plus the fetch time on success, 2 for a
                // throttled failure, 1 for any other failure. A failed task whose exception is
                // null writes nothing.
                if (task.isSuccessful) {
                    val prefsClient: ConfigSharedPrefsClient = fetchHandler.g
                    // Each edit holds the lock on prefsClient.b, and apply() queues the write
                    // rather than blocking.
                    synchronized(prefsClient.b) {
                        prefsClient.a.edit().putInt("last_fetch_status", -1)
                            .putLong("last_fetch_time_in_millis", fetchTime.time).apply()
                    }
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        if (exception is FirebaseRemoteConfigFetchThrottledException) {
                            val prefsClient: ConfigSharedPrefsClient = fetchHandler.g
                            synchronized(prefsClient.b) {
                                prefsClient.a.edit().putInt("last_fetch_status", 2).apply()
                            }
                        } else {
                            val prefsClient: ConfigSharedPrefsClient = fetchHandler.g
                            synchronized(prefsClient.b) {
                                prefsClient.a.edit().putInt("last_fetch_status", 1).apply()
                            }
                        }
                    }
                }
                // The same task is returned, so later continuations still see the fetch result or
                // its failure.
                return task
            }
            else -> {
                val client = first as ConfigRealtimeHttpClient
                val connectionTask = second as Task<*>
                var inputStream: InputStream? = null
                var errorStream: InputStream? = null
                var responseCode: Int? = null
                try {
                    // A failed connection task is rethrown as an IOException so it takes the same
                    // catch path as a failing stream read, leaving responseCode null.
                    if (!connectionTask.isSuccessful) {
                        throw IOException(connectionTask.exception)
                    }
                    // The connection is stored in client.f so client.j and the finally block can
                    // reach it; it is cleared again at the end of the attempt.
                    inputStream = (connectionTask.result as HttpURLConnection).also { client.f = it }.inputStream
                    errorStream = client.f.errorStream
                    responseCode = client.f.responseCode
                    // Only status 200 sets client.c to 8 and goes on to client.j(...).c(). Every
                    // other status falls through to the decision in finally.
                    if (responseCode == 200) {
                        synchronized(client) {
                            client.c = 8
                        }
                        client.q.e(0, ConfigSharedPrefsClient.g)
                        client.j(client.f).also { client.g = it }.c()
                    }
                } catch (e: IOException) {
                    // When client.e is set, the exception is not logged and client.c is set to 8
                    // instead.
                    if (client.e) {
                        synchronized(client) {
                            client.c = 8
                        }
                    } else {
                        Log.d(
                            "FirebaseRemoteConfig",
                            "Exception connecting to real-time RC backend. Retrying the connection...",
                            e
                        )
                    }
                } finally {
                    // Stream handling and clearing the client.b flag happen whether the attempt
                    // succeeded, failed or threw.
                    client.b(inputStream, errorStream)
                    synchronized(client) {
                        client.b = false
                    }
                    // A null responseCode means the IOException came before a status was read.
                    // That case retries unless client.e is set, and then reports nothing. For a
                    // status code, ConfigRealtimeHttpClient.d decides.
                    val retry = !client.e && (responseCode == null || ConfigRealtimeHttpClient.d(responseCode))
                    if (retry) {
                        // Each retry passes the current time to client.k before client.h runs.
                        client.k(Date(System.currentTimeMillis()))
                    }
                    // For example, status 200 with client.e false and d(200) false still reaches
                    // client.h. A 500 with d(500) false and no retry is reported with the
                    // formatted message containing 500.
                    if (retry || responseCode == 200) {
                        client.h()
                    } else if (responseCode != null) {
                        val s = String.format(
                            "Unable to connect to the server. Try again in a few minutes. HTTP status code: %d",
                            responseCode
                        )
                        // Only a 403 takes its message from ConfigRealtimeHttpClient.f applied to
                        // the connection's error stream.
                        val message = if (responseCode == 403) ConfigRealtimeHttpClient.f(client.f.errorStream) else s
                        client.g(FirebaseRemoteConfigServerException(responseCode, 0, message))
                    }
                    // Both fields are cleared so the next attempt starts without this connection.
                    client.f = null
                    client.g = null
                }
                // The returned task always completes with null; the outcome of the attempt is
                // reported through the client instead.
                return Tasks.forResult(null)
            }
        }
    }

    override fun evaluate(): Any {
        // Variant 14 passes a UUID to SentryId.a; any other variant passes a string to SentryId.c.
        return when (variant) {
            14 -> SentryId.a(first as SentryId?, second as UUID?)
            else -> SentryId.c(first as SentryId?, second as String?)
        }
    }

    override fun execute(): Any? {
        // Variant 1 passes the events to uploader.c.x; any other variant records dropped-event
        // counts. Both return null.
        when (variant) {
            1 -> {
                val uploader = first as Uploader
                @Suppress("UNCHECKED_CAST")
                val events = second as Iterable<Nothing>?
                uploader.c.x(events)
                return null
            }
            else -> {
                val uploader = first as Uploader
                for (entry in (second as HashMap<*, *>).entries) {
                    val metricsStore: ClientHealthMetricsStore = uploader.i
                    // Each value must be an Int and each key a String or null, or the cast throws.
                    // For example, an entry "a" to 3 records a count of 3L under "a" with reason
                    // INVALID_PAYLOD.
                    val count = (entry.value as Int).toLong()
                    val key = entry.key as String?
                    metricsStore.d(count, LogEventDropped.Reason.INVALID_PAYLOD, key)
                }
                return null
            }
        }
    }

    override fun run(): Any? {
        // Variants 17 and 18 and every other value each call a different SmartCacheEntityManager
        // helper with the cast second argument.
        return when (variant) {
            17 -> SmartCacheEntityManager.f(first as SmartCacheEntityManager?, second as ArrayList<*>?)
            18 -> SmartCacheEntityManager.c(first as SmartCacheEntityManager?, second as SmartCacheEntityManager.EntityKey?)
            else -> SmartCacheEntityManager.a(first as SmartCacheEntityManager?, second as CacheObj?)
        }
    }

    override fun accept(obj: Any?) {
        when (variant) {
            0 -> {
                val controller = first as WindowAreaControllerImpl?
                val status = obj as Int
                WindowAreaControllerImpl.a(controller, status)
                return
            }
            else -> {
                // Any other variant treats the consumed value as an AnrV2Hint and forwards it with
                // the captured cache and options.
                AndroidEnvelopeCache.n(
                    first as AndroidEnvelopeCache?, second as SentryAndroidOptions?,
                    obj as AnrV2Integration.AnrV2Hint?
                )
                return
            }
        }
    }

    override fun bdpdqbp(result: Boolean) {
        // Variant 9 and every other variant pass the same upgrade bean and boolean result to
        // helpers of two different classes.
        when (variant) {
            9 -> {
                pdqbqdq.a(first as pdqbqdq?, second as BLEUpgradeBean?, result)
                return
            }
            else -> {
                pqqpdpp.a(first as pqqpdpp?, second as BLEUpgradeBean?, result)
                return
            }
        }
    }

    /**
     * Receives the scope itself and forwards it with the captured transaction and listener, the
     * counterpart of accept(transaction).
     */
    override fun run(scope: IScope) {
        val listener = first as SentryGestureListener?
        SentryGestureListener.a(scope, second as ITransaction?, listener)
    }
}
