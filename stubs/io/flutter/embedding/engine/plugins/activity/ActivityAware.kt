// Stand-in for the Flutter engine (not rebuilt here): the activity side of a plug-in's life cycle.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

/**
 * Empty, unlike Flutter's, which exposes getActivity.
 */
interface ActivityPluginBinding
