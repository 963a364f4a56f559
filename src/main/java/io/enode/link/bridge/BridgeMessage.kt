/*
 * Each bridge model turns itself into the JSON text sent across.
 */
package io.enode.link.bridge

/**
 * A message that crosses the bridge between the page and the native side as JSON.
 */
interface BridgeMessage {
    fun serialize(): String
}
