/*
 * Mixed into messages that carry bytes besides their addressing fields.
 */
package io.enode.link.bridge.ble.model

/**
 * Carries a value as a hex string, two digits per byte.
 */
interface IDataMessage {
    val hex: String
}
