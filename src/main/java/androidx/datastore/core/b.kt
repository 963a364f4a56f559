/*
 * Routes a one-argument call to one of several unrelated callbacks chosen by kind, casting the
 * captured target and the argument to the types that callback expects. The callbacks are: a
 * DataStoreImpl completion handler, an exception transform that keeps only message-preserving
 * results, a mutex callback, descriptor builders and element-name formatting for serialization.
 * Any kind above 7 falls through to the triple serializer case, and the secondary constructor
 * fixes kind 3.
 */
package androidx.datastore.core

import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.descriptors.SerialDescriptorsKt
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.TripleSerializer

/**
 * Several single-argument lambdas merged into one class; [kind] selects the lambda and [target] is
 * the object it captured.
 */
class b(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : (Any?) -> Any? {

    override fun invoke(p: Any?): Any? {
        return when (kind) {
            0 -> {
                val dataStoreImpl = target as DataStoreImpl<Any?>
                val local = dataStoreImpl.j
                val throwable = p as Throwable?

                if (throwable != null) {
                    // A non-null throwable is wrapped in Final and passed to h.b before the close
                    // step; a null argument skips this and only closes.
                    dataStoreImpl.h.b(Final(throwable))
                }

                // Checking isInitialized avoids creating the lazy connection just to close it; if
                // storage was never opened, nothing is closed.
                if (local.isInitialized()) {
                    (local.value as StorageConnection<*>).close()
                }

                Unit
            }
            1 -> {
                val typeReference = target as TypeReference
                TypeReference.a(typeReference, p as KTypeProjection)
            }
            2 -> {
                val transform = target as (Throwable) -> Throwable
                val throwable = p as Throwable
                // Runs the transform and keeps its result only if the message check passes; an
                // exception thrown by the transform, or a failed check, yields null.
                return kotlin.runCatching { transform(throwable) }
                    .mapCatching {
                        // Keep the new exception only if it carries the original message
                        if (throwable.message != it.message && it.message != throwable.toString()) {
                            null
                        } else {
                            it
                        }
                    }
                    .getOrNull()
            }
            3 -> {
                val mutexImpl = target as MutexImpl
                val cause = p as Throwable?
                mutexImpl.a(null)
                Unit
            }
            4 -> {
                val serializer = target as PolymorphicSerializer<*>
                val builder = p as ClassSerialDescriptorBuilder

                // The descriptor gets two elements in this order: "type" as a string, then "value"
                // as a contextual descriptor named after the class's simple name, e.g.
                // "kotlinx.serialization.Polymorphic<Shape>" for a class Shape.
                ClassSerialDescriptorBuilder.a(builder, "type", String.serializer().descriptor)

                val stableName =
                    "kotlinx.serialization.Polymorphic<${serializer.a.simpleName}>"
                val elementKind = SerialKind.CONTEXTUAL
                val emptyDescriptors = emptyArray<SerialDescriptor>()

                ClassSerialDescriptorBuilder.a(
                    builder,
                    "value",
                    SerialDescriptorsKt.c(
                        stableName,
                        elementKind,
                        emptyDescriptors,
                    )
                )

                builder.b = serializer.b
                Unit
            }
            5 -> {
                val serialDescriptorImpl = target as SerialDescriptorImpl
                // Formats one element as "name: serialName" by reading the same index from f and
                // g, so both must have an entry at that index.
                val index = p as Int
                "${serialDescriptorImpl.f[index]}: ${serialDescriptorImpl.g[index].serialName}"
            }
            6 -> {
                val objectSerializer = target as ObjectSerializer<*>
                val builder = p as ClassSerialDescriptorBuilder
                ObjectSerializer.a(objectSerializer, builder)
            }
            7 -> {
                val descriptor = target as PluginGeneratedSerialDescriptor
                val index = p as Int
                PluginGeneratedSerialDescriptor.a(descriptor, index)
            }
            else -> {
                // Every kind not matched above, not just 8, lands here and casts target to
                // TripleSerializer.
                val tripleSerializer = target as TripleSerializer<*, *, *>
                val builder = p as ClassSerialDescriptorBuilder
                TripleSerializer.a(tripleSerializer, builder)
            }
        }
    }

    /**
     * Creates a kind 3 instance capturing the mutex; the owner argument is not stored.
     */
    constructor(mutex: MutexImpl, owner: MutexImpl.CancellableContinuationWithOwner) : this(
        3,
        mutex
    )
}
