/*
 * Request addressing one descriptor through the device address and the service, characteristic and
 * descriptor UUIDs, all strings. serialize writes all four under their property names with the
 * default Json.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class DescriptorRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String
) : IDescriptorMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
