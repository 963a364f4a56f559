// Stand-in for the Flutter engine (not rebuilt here): the host side, an example or a test, attaches a
// plug-in with this binding and reaches its channels through the BinaryMessenger by channel name.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Unlike Flutter's binding, this carries only the context and messenger.
     */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
