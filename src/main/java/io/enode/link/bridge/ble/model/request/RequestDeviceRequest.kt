/*
 * Describes a request to choose a Bluetooth device by name or service filters, and serializes
 * itself to JSON text for the bridge through kotlinx.serialization.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class RequestDeviceRequest(
  val filters: List<RequestDeviceFilter>?,
  val optionalServices: List<String>?,
  val magicSelect: List<String>? = null,
) : BridgeMessage {

  /**
   * Default Json settings skip fields still at their default, so a null magicSelect is left out,
   * while null filters or optionalServices are written as null.
   */
  override fun serialize(): String = Json.encodeToString(serializer(), this)

  @Serializable
  data class RequestDeviceFilter(
    val name: String? = null,
    val namePrefix: String? = null,
    val services: List<String>? = null,
  )

}
