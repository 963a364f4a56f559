/*
 * Extends the device address and service UUID with a characteristic UUID.
 */
package io.enode.link.bridge.ble.model

/**
 * Names a characteristic within a primary service.
 */
interface ICharacteristicMessage : IServiceMessage {
    val characteristicUUID: String
}
