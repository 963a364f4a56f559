/*
 * Produces one of several values chosen by the integer variant. Each branch casts the untyped
 * first and second fields back to the types it expects, so a variant paired with the wrong inputs
 * throws ClassCastException. Variant 0 builds the preferences file path for a DataStore, 1 and 2
 * forward to serializer helpers, and any other value builds a map from JSON alternate names to the
 * element indexes of a serial descriptor.
 */
package androidx.datastore.preferences

import android.content.Context
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.internal.JsonNamesMapKt

/**
 * Shared factory lambda; [variant] selects what [invoke] produces from [first] and [second].
 */
class PreferencesFileFactory(
    @JvmField val variant: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : () -> Any? {

    override fun invoke(): Any? {
        return when (variant) {
            0 -> {
                val context = first as Context
                val delegate = second as PreferenceDataStoreSingletonDelegate
                val name = delegate.name
                val fileName = name + ".preferences_pb"
                // A delegate named settings gives filesDir/datastore/settings.preferences_pb, with
                // filesDir taken from the application context rather than the Context passed in.
                File(context.applicationContext.filesDir, "datastore/" + fileName)
            }
            1 -> EnumSerializer.a(first as EnumSerializer<*>?, second as String?)
            2 -> ObjectSerializer.b(first as String?, second as ObjectSerializer<*>?)
            else -> {
                val descriptor = first as SerialDescriptor
                val json = second as Json
                val map: MutableMap<Any?, Any?> = LinkedHashMap()
                JsonNamesMapKt.e(descriptor, json)
                val elementsCount = descriptor.elementsCount
                for (i in 0 until elementsCount) {
                    val elementAnnotations: Iterable<Annotation> = descriptor.getElementAnnotations(i)
                    val list = ArrayList<JsonNames>()
                    for (annotation in elementAnnotations) {
                        if (annotation is JsonNames) {
                            list.add(annotation)
                        }
                    }
                    // Each alternate name of the element's JsonNames annotation maps to the element's index.
                    val names = list.singleOrNull()
                    names?.names?.forEach { map[it] = i }
                }
                // When no element contributes a name, emptyMap is returned instead of the empty
                // LinkedHashMap.
                if (map.isEmpty()) emptyMap<Any?, Any?>() else map
            }
        }
    }
}
