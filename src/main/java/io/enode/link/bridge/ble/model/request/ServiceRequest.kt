/*
 * Request naming one primary service of a device; serialize yields an object with address and
 * serviceUUID keys.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IServiceMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ServiceRequest(
    override val address: String,
    override val serviceUUID: String
) : IServiceMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
