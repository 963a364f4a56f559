/*
 * Internal event naming one device by address; the default Json serializes it as {"address":"…"}.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
internal data class ConnectionEvent(val address: String) : BridgeMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
