/*
 * Operations the bridge performs on one remote GATT characteristic: read its value, write with or
 * without response, start or stop notifications, and look up descriptors by UUID. Each
 * asynchronous operation ends by calling its callback with an optional Exception.
 */
package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

interface IBluetoothRemoteGATTCharacteristic {
    fun uuid(): UUID

    fun readValue(): ByteArray

    fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit)

    fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit)

    fun startNotifications(callback: (Exception?) -> Unit)

    fun stopNotifications(callback: (Exception?) -> Unit)

    fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor?

    fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor>

    /**
     * Called by the server when the device reports a write to this characteristic.
     */
    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)
}
