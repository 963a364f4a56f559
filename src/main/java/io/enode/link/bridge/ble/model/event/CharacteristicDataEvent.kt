/*
 * Internal event message with full characteristic addressing plus the value as hex. serialize uses
 * the default Json, so keys equal property names, e.g.
 * {"address":"…","serviceUUID":"…","characteristicUUID":"…","hex":"…"}.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A characteristic's new value, as the device reported it.
 */
@Keep
@Serializable
internal data class CharacteristicDataEvent(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage, IDataMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
