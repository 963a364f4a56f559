// Stand-in for the Flutter engine (not rebuilt here): a call from the Dart side, its arguments a map.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, private val arguments: Any?) {
    /**
     * The argument under key, or null when the arguments are no map or lack it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
