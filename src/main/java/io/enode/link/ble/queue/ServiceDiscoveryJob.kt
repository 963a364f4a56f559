package io.enode.link.ble.queue

import androidx.annotation.Keep
import io.enode.link.ble.IBluetoothRemoteGATTService
import java.util.UUID

/**
 * The callback receives the found service or null, and the discovery error or null.
 */
@Keep
data class ServiceDiscoveryJob(
    val serviceUUID: UUID,
    val callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit
)
