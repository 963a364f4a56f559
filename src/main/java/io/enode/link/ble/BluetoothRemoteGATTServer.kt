/*
 * Wraps one BluetoothDevice's GATT connection and acts as its BluetoothGattCallback. connect opens
 * the link and marks service discovery as pending. Once the link reports connected, discovery is
 * posted to the main looper, and its result fills serviceMap with a wrapper for each service
 * found. getPrimaryService answers from that map; while discovery is pending it queues the request
 * until onServicesDiscovered answers all queued requests. Connection changes, discovery,
 * characteristic reads and notifications are sent as local broadcasts carrying the device address,
 * and characteristic write results are routed to the matching wrapped characteristic.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.queue.ServiceDiscoveryJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

@Suppress("DEPRECATION")
class BluetoothRemoteGATTServer(
    private val context: Context,
    private val bluetoothDevice: BluetoothDevice
) : BluetoothGattCallback(), IBluetoothRemoteGATTServer {

    /**
     * Main-looper handler, used to start discovery outside the connection-state callback.
     */
    private var handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    /**
     * True from connect until onServicesDiscovered runs; while it is set, service lookups are
     * queued instead of answered.
     */
    @Volatile
    private var isServiceDiscoveryInProgress = false
    /**
     * Keyed by service UUID; rebuilt on each successful discovery and read by lookups and by
     * onCharacteristicWrite.
     */
    private var serviceMap = HashMap<UUID, IBluetoothRemoteGATTService>()
    /**
     * Holds lookups made while discovery is pending; drained and cleared under the lock when
     * discovery ends.
     */
    private var queue: Queue<ServiceDiscoveryJob> = ConcurrentLinkedQueue()

    @SuppressLint("MissingPermission")
    override fun connect() {
        synchronized(this) {
            if (gatt == null) {
                // autoConnect is false, so the system makes a direct connection attempt, and a
                // null result is thrown to the caller. Once gatt is non-null, later connect calls
                // only log.
                gatt = bluetoothDevice.connectGatt(context, false, this)
                if (gatt != null) {
                    gatt!!.connect()
                    // Set here, before the link is up, so lookups made right after connect wait
                    // for discovery instead of seeing an empty map.
                    isServiceDiscoveryInProgress = true
                    EnodeLog.i(LOG_PREFIX + "Connected to GATT server of device successfully")
                } else {
                    val e: Exception = Exception("GATT server was null even after connecting")
                    EnodeLog.e(LOG_PREFIX + "GATT server should not have been null at this point", e)
                    throw e
                }
            } else {
                EnodeLog.i(LOG_PREFIX + "Attempted to connect to an already connected GATT server")
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        synchronized(this) {
            if (this.gatt == null) {
                EnodeLog.i(LOG_PREFIX + "Attempted to disconnect to an already connected GATT server")
            } else {
                this.gatt!!.close()
                EnodeLog.i(LOG_PREFIX + "Successfully closed connection to GATT server of device")
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun getPrimaryService(
        serviceUUID: UUID,
        callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit
    ) {
        synchronized(this) {
            // With discovery not pending, an unknown UUID gets (null, null), so a missing service
            // is not reported as an error.
            if (!isServiceDiscoveryInProgress) {
                val thisService = serviceMap.get(serviceUUID)
                if (thisService != null) callback(thisService, null)
                else callback(null, null)
            } else {
                EnodeLog.i(LOG_PREFIX + "Currently discovering services, enqueueing callback")
                // Answered later in onServicesDiscovered, with either the service found or a
                // discovery-failure exception.
                queue.add(ServiceDiscoveryJob(serviceUUID, callback))
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun getPrimaryServices(
        serviceUUID: UUID,
        callback: (List<IBluetoothRemoteGATTService>, Exception?) -> Unit
    ) {
        // Adapts the single lookup into a list of zero or one service and passes the error
        // through.
        this.getPrimaryService(
            serviceUUID,
            { service: IBluetoothRemoteGATTService?, e: Exception? -> callback(listOfNotNull(service), e) })
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        when (newState) {
            // Discovery is posted rather than called here, so it runs on the main thread after
            // this callback returns.
            BluetoothProfile.STATE_CONNECTED -> {
                val intent = Intent(
                    "io.enode.linkkit.intent.gatt-device-connected"
                )
                    .putExtra("io.enode.linkkit.intent.data.device-address", bluetoothDevice.address)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
                handler.post { runDiscoverServices(this) }
            }

            // A disconnection only sends a broadcast; serviceMap and gatt are left unchanged.
            BluetoothProfile.STATE_DISCONNECTED -> {
                val intent = Intent(
                    "io.enode.linkkit.intent.gatt-device-disconnected"
                )
                    .putExtra("io.enode.linkkit.intent.data.device-address", bluetoothDevice.address)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent)
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            EnodeLog.i(LOG_PREFIX + "Services discovered successfully, setting cache and calling queued callbacks")
            // The map is rebuilt from the connection's current service list, so services from an
            // earlier discovery that are no longer present are dropped; getGATT throws if gatt is
            // null.
            serviceMap.clear()
            for (service in getGATT().services) {
                serviceMap.put(
                    service.uuid,
                    BluetoothRemoteGATTService(getGATT(), service)
                )
            }
            synchronized(this) {
                isServiceDiscoveryInProgress = false
                // Each queued lookup gets the service for its UUID, or null if discovery did not
                // find it.
                for (job in queue) job.callback(
                    serviceMap.get(job.serviceUUID),
                    null
                )
                queue.clear()
            }
        } else {
            EnodeLog.e(LOG_PREFIX + "Service discovery failed with status code " + status)
            synchronized(this) {
                // Every queued lookup gets the same failure exception, and serviceMap keeps
                // whatever the last successful discovery stored.
                isServiceDiscoveryInProgress = false
                for (queued in queue) queued.callback(
                    null,
                    Exception("Service discovery failed")
                )
                queue.clear()
            }
        }
        // Sent on both success and failure, with no status extra.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("io.enode.linkkit.intent.ACTION_GATT_SERVICES_DISCOVERED"))
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        EnodeLog.i(LOG_PREFIX + "Characteristic changed, broadcasting intent")
        // This older callback form takes the value from the characteristic object and sends it as
        // a hex string.
        val intent =
            Intent("io.enode.linkkit.intent.gatt-characteristic-changed")
        intent.putExtra("io.enode.linkkit.intent.data.device-address", bluetoothDevice.address)
            .putExtra(
                "io.enode.linkkit.intent-data.service-uuid", characteristic.getService().getUuid().toString()
            )
            .putExtra("io.enode.linkkit.intent.data.characteristic-uuid", characteristic.getUuid().toString())
            .putExtra("io.enode.linkkit.intent.data.characteristic-value", DataHelper.bytesToHex(characteristic.value))
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, value, status)
        EnodeLog.i(LOG_PREFIX + "Characteristic read, broadcasting intent")
        // Uses the same action and extras as onCharacteristicChanged, so receivers cannot tell a
        // read result from a notification. The value comes from the callback's own array.
        val intent =
            Intent("io.enode.linkkit.intent.gatt-characteristic-changed")
        intent.putExtra("io.enode.linkkit.intent.data.device-address", bluetoothDevice.address)
            .putExtra(
                "io.enode.linkkit.intent-data.service-uuid", characteristic.getService().getUuid().toString()
            )
            .putExtra("io.enode.linkkit.intent.data.characteristic-uuid", characteristic.getUuid().toString())
            .putExtra("io.enode.linkkit.intent.data.characteristic-value", DataHelper.bytesToHex(value))
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Looks up the wrapper by service UUID, then by characteristic UUID; if either is missing,
        // the write result is dropped.
        val thisService = serviceMap.get(characteristic.getService().getUuid())
        if (thisService != null) {
            thisService
                .getCharacteristic(characteristic.getUuid())
                ?.onCharacteristicWrite(gatt, characteristic, status)
        }
    }

    /**
     * Callers that need the connection go through here; IllegalAccessException is thrown while
     * gatt has not been set by connect.
     */
    private fun getGATT(): BluetoothGatt {
        var gatt: BluetoothGatt? = this.gatt
        if (gatt == null) {
            val e: Exception =
                IllegalAccessException("Attempted to execute actions on disconnected GATT server")
            EnodeLog.e("GATT Server was requested but null was found", e)
            throw e
        }
        return gatt
    }

    companion object {

        private const val LOG_PREFIX = "[BluetoothRemoteGATTServer] "

        /**
         * Runs on the main looper, and the result arrives later through onServicesDiscovered;
         * getGATT throws here if gatt is null.
         */
        private fun runDiscoverServices(bluetoothRemoteGATTServer: BluetoothRemoteGATTServer) {
            bluetoothRemoteGATTServer.getGATT().discoverServices()
        }
    }
}
