/*
 * Dispatches a one-argument call with no captured state to one of several callbacks by kind. The
 * callbacks create a per-file coordinator keyed by canonical path, render a preferences entry as
 * text, set fields on a JSON builder, map characters through InstantKt helpers, narrow a context
 * element to a dispatcher type, and find a serializer for a class. Kind 13 returns its argument
 * unchanged.
 */
package androidx.datastore.core

import androidx.datastore.preferences.core.Preferences
import io.sentry.Integration
import io.sentry.flutter.SentryFlutterPlugin
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.time.InstantKt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializersKt
import kotlinx.serialization.builtins.BuiltinSerializersKt
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.internal.PlatformKt
import kotlinx.serialization.json.JsonBuilder

/**
 * Several single-argument lambdas without captured state merged into one class; [kind]
 * selects the lambda.
 */
class e_2(
    @JvmField val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(p: Any?): Any? {
        return when (kind) {
            0 -> {
                val file: File = p as File
                // Canonicalizing keys the coordinator on the same path form that a_2 registers for
                // the file.
                SingleProcessCoordinator(file.canonicalFile.absolutePath)
            }
            1 -> emptyList<Any>()
            2 -> {
                // Produces one line indented by two spaces, e.g. a key whose a is "count" with
                // value 3 gives "  count = 3".
                val entry = p as Map.Entry<*, *>
                // Byte arrays print their contents, e.g. bytes 1 and 2 become "[1, 2]"; toString
                // on an array would only give a type and hash.
                val value =
                    if (entry.value is ByteArray) {
                        (entry.value as ByteArray).joinToString(
                            ", ",
                            prefix = "[",
                            postfix = "]"
                        )
                    } else {
                        entry.value.toString()
                    }
                "  ${(entry.key as Preferences.Key<*>).a} = $value"
            }
            3 -> {
                val builder = p as JsonBuilder
                builder.c = "method"
                builder.a = true
                Unit
            }
            4 -> SentryFlutterPlugin.a(p as Integration)
            5 -> InstantKt.b(p as Char)
            6 -> InstantKt.e(p as Char)
            7 -> InstantKt.c(p as Char)
            8 -> InstantKt.a(p as Char)
            9 -> InstantKt.f(p as Char)
            10 -> InstantKt.d(p as Char)
            // as? yields null for elements of other types instead of throwing.
            11 -> (p as CoroutineContext.Element) as? CoroutineDispatcher
            12 -> (p as CoroutineContext.Element) as? ExecutorCoroutineDispatcher
            13 -> p
            14 -> {
                val kClass = p as KClass<Any>
                SerializersKt.c(kClass)
                    ?: if (PlatformKt.isInterface(kClass)) {
                        PolymorphicSerializer(kClass)
                    } else {
                        null
                    }
            }
            15 -> {
                val kClass = p as KClass<Any>
                val serializer =
                    SerializersKt.c(kClass)
                        ?: if (PlatformKt.isInterface(kClass)) {
                            PolymorphicSerializer(kClass)
                        } else {
                            null
                        }
                // Same lookup as kind 14, then a non-null result is wrapped by
                // BuiltinSerializersKt.a; null stays null.
                serializer?.let { BuiltinSerializersKt.a(it) }
            }
            else -> {
                val builder = p as ClassSerialDescriptorBuilder
                Unit
            }
        }
    }
}
