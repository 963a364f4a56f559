/*
 * Request to write bytes to one descriptor: the same four addressing strings as DescriptorRequest
 * plus the value as hex. The default Json serializes all five under their property names.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IDataMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class DescriptorWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String,
    override val hex: String
) : IDescriptorMessage, IDataMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
