/*
 * An Android bound service that keeps at most one GATT server connection per device address.
 * onCreate gets the system Bluetooth adapter; if there is none, it broadcasts an unavailable
 * intent and stops. connect checks the address and then reuses an existing connection or starts a
 * new one, and getGATT returns an existing connection or throws. disconnect and onUnbind close
 * connections and remove them from the shared map, and every access to that map locks it.
 */
package io.enode.link.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.util.EnodeLog

class BluetoothService : Service() {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val binder = LocalBinder()
    /**
     * Keyed by the address string exactly as callers pass it. An entry is stored only after
     * connect() has been called on the new server.
     */
    private val connections = hashMapOf<String, IBluetoothRemoteGATTServer>()

    /**
     * Throws when onCreate found no adapter, so connect fails before it validates the address.
     */
    private fun getAdapter(): BluetoothAdapter {
        // Retrieve the bluetooth adapter instance
        bluetoothAdapter?.let {
            return it
        } ?: run {
            val exception = Exception("Attempted to connect without Bluetooth Adapter")
            EnodeLog.e("${LOG_PREFIX}Bluetooth adapter was null", exception)
            throw exception
        }
    }

    fun connect(deviceAddress: String): IBluetoothRemoteGATTServer {
        val adapter = getAdapter()

        // Verify the MAC address
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            val exception = Exception("Provided device address is invalid")
            EnodeLog.e("${LOG_PREFIX}Attempted to connect to a device using an invalid address")
            throw exception
        }

        // Lookup and insert share one lock, so concurrent calls for the same address get the same
        // server and only the first one connects.
        synchronized(connections) {
            return connections[deviceAddress] ?: run {
                val device = adapter.getRemoteDevice(deviceAddress)
                BluetoothRemoteGATTServer(this, device).also {
                    it.connect()
                    connections[deviceAddress] = it
                }
            }
        }
    }

    /**
     * An unknown address is ignored: nothing is disconnected and remove does nothing.
     */
    fun disconnect(deviceAddress: String) {
        synchronized(connections) {
            connections[deviceAddress]?.disconnect()
            connections.remove(deviceAddress)
        }
    }

    fun getGATT(deviceAddress: String): IBluetoothRemoteGATTServer {
        synchronized(connections) { connections[deviceAddress] }?.let {
            return it
        }

        val exception = Exception("Not connected to remote device GATT server")
        EnodeLog.e(
            "${LOG_PREFIX}Attempted to get GATT connection for a disconnected device", exception
        )
        throw exception
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // Get the bluetooth adapter
        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?
        val adapter = manager?.adapter

        if (manager != null && adapter != null) {
            bluetoothAdapter = adapter
        } else {
            EnodeLog.e("${LOG_PREFIX}Bluetooth adapter unavailable, shutting down BluetoothService")
            // broadcast that we're not going to be able to do anything
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"))
            stopSelf()
        }
    }

    /**
     * Disconnects and forgets every connection, so a later bind starts with an empty map.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        synchronized(connections) {
            for (connection in connections.entries) {
                connection.value.disconnect()
            }

            connections.clear()
        }

        return super.onUnbind(intent)
    }

    inner class LocalBinder : Binder() {

        /**
         * Lets a client in the same process reach this instance and call connect or getGATT
         * directly.
         */
        val service: BluetoothService
            get() = this@BluetoothService

    }

    companion object {
        private const val LOG_PREFIX = "[BluetoothService] "
    }
}
