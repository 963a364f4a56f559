/*
 * Request naming one device by address; serialize uses the default Json, which gives a
 * single-field object.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ConnectionRequest(
    val address: String
) : BridgeMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
