// Stand-in for the Flutter engine (not rebuilt here): registers a channel's stream handler on the messenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
