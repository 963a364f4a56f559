/*
 * Wraps a hex string as a bridge message whose serialize() yields a JSON object with one hex
 * field.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
internal data class ValueResponse(val hex: String) : BridgeMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
