/*
 * Wraps one GATT service of a connected device and finds its characteristics by UUID. It builds a
 * wrapper for each characteristic on the first lookup, then reuses that cached map on later
 * lookups.
 */
package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import io.enode.link.util.EnodeLog
import java.util.UUID

internal class BluetoothRemoteGATTService(
    private val gatt: BluetoothGatt,
    private val service: BluetoothGattService
) : IBluetoothRemoteGATTService {
    /**
     * Stays null until the first lookup. After that it holds one wrapper per characteristic UUID.
     */
    private var characteristicMap: HashMap<UUID, IBluetoothRemoteGATTCharacteristic>? = null

    private fun getCharacteristicMap(): HashMap<UUID, IBluetoothRemoteGATTCharacteristic> {
        characteristicMap?.let {
            return it
        }

        EnodeLog.i("${LOG_PREFIX}Mapping characteristics since cache did not exist")

        val map = HashMap<UUID, IBluetoothRemoteGATTCharacteristic>()
        service.characteristics.forEach {
            // If two characteristics share a UUID, the later one in the service's list replaces
            // the earlier.
            map[it.uuid] = BluetoothRemoteGATTCharacteristic(gatt, it)
        }

        characteristicMap = map
        return map
    }

    override fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic? {
        synchronized(this) {
            return getCharacteristicMap()[characteristicUUID]
        }
    }

    /**
     * Gives an empty list for an unknown UUID, otherwise exactly one entry.
     */
    override fun getCharacteristics(characteristicUUID: UUID): List<IBluetoothRemoteGATTCharacteristic> {
        return listOfNotNull(getCharacteristic(characteristicUUID))
    }

    override fun getCharacteristics(): List<IBluetoothRemoteGATTCharacteristic> {
        return getCharacteristicMap().values.toList()
    }

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTService] "
    }
}
