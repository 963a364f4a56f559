/*
 * Carries a device address, service and characteristic UUIDs, and a hex payload string, and
 * encodes all four as one JSON object string.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class CharacteristicWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage, IDataMessage {
    override fun serialize(): String {
        // The generated serializer includes the hex field, so the payload appears beside the three
        // identifiers in the output.
        return Json.encodeToString(serializer(), this)
    }
}
