// Stand-in for the Flutter engine (not rebuilt here): registers a channel's call handler on the messenger.
package io.flutter.plugin.common

/**
 * Unlike Flutter's, this has no codec argument or invokeMethod.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodCallHandlers.remove(name) else messenger.methodCallHandlers[name] = handler
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
