/*
 * A remote descriptor: read directly, written with a completion callback.
 */
package io.enode.link.ble

interface IBluetoothRemoteGATTDescriptor {
    fun readValue(): ByteArray

    fun writeValue(data: ByteArray, callback: (Exception?) -> Unit)
}
