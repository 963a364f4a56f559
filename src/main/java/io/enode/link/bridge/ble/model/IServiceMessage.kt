/*
 * Base of the chain that addresses a device, then a service, characteristic and descriptor.
 */
package io.enode.link.bridge.ble.model

import io.enode.link.bridge.BridgeMessage

/**
 * Names a primary service of a connected device.
 */
interface IServiceMessage : BridgeMessage {
    val address: String
    val serviceUUID: String
}
