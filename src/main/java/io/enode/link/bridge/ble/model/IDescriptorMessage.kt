/*
 * Completes the addressing chain: device, service, characteristic, then descriptor UUID.
 */
package io.enode.link.bridge.ble.model

/**
 * Names a descriptor of a characteristic.
 */
interface IDescriptorMessage : ICharacteristicMessage {
    val descriptorUUID: String
}
