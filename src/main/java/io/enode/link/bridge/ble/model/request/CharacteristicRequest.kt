/*
 * Holds a device address plus service and characteristic UUIDs, and encodes the three as a JSON
 * object string.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class CharacteristicRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String
) : ICharacteristicMessage {
    override fun serialize(): String {
        // Uses the default Json instance with this class's generated serializer, so JSON keys
        // match the property names.
        return Json.encodeToString(serializer(), this)
    }
}
