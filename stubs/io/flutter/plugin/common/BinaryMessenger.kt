// Stand-in for the Flutter engine (not rebuilt here): instead of passing encoded messages, it keeps each
// channel's handler under the channel's name, where the host side calls it as the engine would.
package io.flutter.plugin.common

/**
 * Flutter's interface sends encoded messages instead.
 */
class BinaryMessenger {
    val methodCallHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
}
