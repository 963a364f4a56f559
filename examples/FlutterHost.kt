/*
 * Plays the engine's part for a FlutterPlugin in tests. Construction attaches the plug-in to a
 * binding over this host's messenger. listen opens the stream handler the plug-in registered and
 * gathers each event into events. call hands a MethodCall to the method handler and returns the
 * first reply. Both use getValue, so naming a channel the plug-in never registered throws. Events
 * accumulate until the caller clears the list.
 */
import android.content.Context
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * The engine's part, on the Flutter stand-in: attaches a plug-in, sends method calls to its channel
 * and keeps what reaches its event channel.
 */
class FlutterHost(val plugin: FlutterPlugin, context: Context) {
    /**
     * Error and NotImplemented turn the non-success replies into values that assertEquals can
     * compare.
     */
    data class Error(val code: String, val message: String?, val details: Any?)
    object NotImplemented

    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    val events = mutableListOf<Any?>()

    init {
        plugin.onAttachedToEngine(binding)
    }

    fun listen(channel: String) {
        messenger.streamHandlers.getValue(channel).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
    }

    /** Sends the call, lets the main looper run, and gives the first reply: a value, an Error or NotImplemented. */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        val replies = mutableListOf<Any?>()
        messenger.methodCallHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                replies.add(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies.add(Error(errorCode, errorMessage, errorDetails))
            }

            override fun notImplemented() {
                replies.add(NotImplemented)
            }
        })
        // Draining the main looper before reading lets replies that the plug-in posts there arrive
        // in time.
        shadowOf(Looper.getMainLooper()).idle()
        return replies.firstOrNull()
    }
}
