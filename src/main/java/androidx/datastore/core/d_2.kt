/*
 * Runs one of several no-argument callbacks chosen by kind against a captured target. Kind 0
 * releases what a_2 registers: under the same FileStorage.d lock, it removes the file's absolute
 * path from FileStorage.c so that file can be opened again. Other kinds dispose a handle, check a
 * preferences file path, build polymorphic and sealed serial descriptors, hash a descriptor, or
 * form a share provider authority.
 */
package androidx.datastore.core

import android.content.Context
import dev.fluttercommunity.plus.share.Share
import io.sentry.flutter.SafeReplayRecorderCallbacks
import io.sentry.flutter.SentryFlutterPlugin
import java.io.File
import kotlin.reflect.KType
import kotlin.time.AbstractLongTimeSource
import kotlinx.coroutines.DisposableHandle
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.descriptors.ContextAwareKt
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.descriptors.SerialDescriptorsKt
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptorKt

/**
 * Several no-argument lambdas merged into one class; [kind] selects the lambda and [target] is
 * the object it captured.
 */
class d_2(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val file = target as File

                synchronized(FileStorage.d) {
                    // a_2 passes the canonical file here, so this path matches the one it added.
                    FileStorage.c.remove(file.absolutePath)
                }

                Unit
            }
            1 -> {
                val disposableHandle = target as DisposableHandle
                disposableHandle.dispose()
                Unit
            }
            2 -> {
                val pathProvider = target as androidx.datastore.preferences.a_2
                val file: File = pathProvider.invoke() as File

                // Only names ending in .preferences_pb pass, e.g. "settings.preferences_pb" is
                // accepted and "settings.pb" throws IllegalStateException.
                check(file.extension == "preferences_pb") {
                    "File extension for file: $file does not match required extension" +
                            " for Preferences file: preferences_pb"
                }

                file.absoluteFile
            }
            3 -> SentryFlutterPlugin.b(target as SafeReplayRecorderCallbacks)
            4 -> AbstractLongTimeSource.a(target as AbstractLongTimeSource)
            5 -> {
                val serializer = target as PolymorphicSerializer<*>
                // The builder lambda is b kind 4, which adds the "type" and "value" elements; the
                // built descriptor is then passed with serializer.a to ContextAwareKt.b.
                ContextAwareKt.b(
                    SerialDescriptorsKt.b(
                        "kotlinx.serialization.Polymorphic",
                        PolymorphicKind.OPEN,
                        emptyArray<SerialDescriptor>(),
                        b(4, serializer)
                    ),
                    serializer.a
                )
            }
            6 -> {
                val serializer = target as SealedClassSerializer<*>

                SerialDescriptorsKt.b(
                    "com.peltelix.sdk.JsonRpcRequest",
                    PolymorphicKind.SEALED,
                    emptyArray<SerialDescriptor>(),
                    kotlinx.serialization.a_2(serializer, 0)
                )
            }
            7 -> {
                val list = target as ArrayList<*>
                val kType = list[0] as KType
                // Only the first list item is read; an empty list throws
                // IndexOutOfBoundsException.
                kType.classifier
            }
            8 -> {
                val serialDescriptorImpl = target as SerialDescriptorImpl
                PluginGeneratedSerialDescriptorKt.hashCodeImpl(
                    serialDescriptorImpl,
                    serialDescriptorImpl.k
                )
            }
            else -> {
                val share = target as Share
                // Prefers b and falls back to a_3; if both are null the !! throws. For package
                // com.example.app the result is "com.example.app.flutter.share_provider".
                val context: Context? = share.b ?: share.a_3
                "${context!!.packageName}.flutter.share_provider"
            }
        }
    }
}
