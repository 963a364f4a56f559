/*
 * Reply without properties; it is a plain class, not a data class, so two instances are never
 * equal.
 */
package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
internal class EmptyResponse : BridgeMessage {
    /**
     * Encodes as an empty JSON object.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
