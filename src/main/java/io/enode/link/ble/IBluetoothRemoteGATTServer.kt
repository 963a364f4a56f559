/*
 * connect and disconnect drive the link; primary services are looked up by UUID and answered
 * through a callback with an optional Exception.
 */
package io.enode.link.ble

import java.util.UUID

/**
 * One device's GATT server, as the bridge sees it.
 */
interface IBluetoothRemoteGATTServer {
    fun connect()

    fun disconnect()

    fun getPrimaryService(serviceUUID: UUID, callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit)

    fun getPrimaryServices(serviceUUID: UUID, callback: (List<IBluetoothRemoteGATTService>, Exception?) -> Unit)
}
