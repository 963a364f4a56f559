/*
 * Finds a service's characteristics: the one for a UUID, all sharing a UUID, or every one.
 */
package io.enode.link.ble

import java.util.UUID

interface IBluetoothRemoteGATTService {
    fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic?

    fun getCharacteristics(characteristicUUID: UUID): List<IBluetoothRemoteGATTCharacteristic>

    fun getCharacteristics(): List<IBluetoothRemoteGATTCharacteristic>
}
