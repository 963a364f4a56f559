package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.util.EnodeLog

class BLEScanner(private val context: Context, private val callback: Callback) {

    companion object {
        private const val LOG_PREFIX = "[BLEScanner] "
        private const val SCAN_DURATION = 10000L // 10sec
    }

    interface Callback {

        // Called when this scanner started a scan
        fun onScanStarted(scanner: BluetoothLeScanner?)

        // Called when an ongoing scan ended
        fun onScanEnded(scanner: BluetoothLeScanner?)

        // Called every time a new device has been found
        fun onDeviceFound(result: ScanResult)

        // Called when a specific device has been selected by the magic select option
        fun onDeviceSelected(result: ScanResult)
    }

    /**
     * Posts to the main looper, so the timed stop runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isScanning = false

    private fun getBluetoothScanner(): BluetoothLeScanner? {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
        return adapter?.bluetoothLeScanner
    }

    private fun isBluetoothEnabled(): Boolean {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
        return adapter?.isEnabled ?: false
    }

    private val scanner by lazy { getBluetoothScanner() }


    /* Scanning process start here */
    @SuppressLint("MissingPermission")
    private fun startScanner(req: RequestDeviceRequest) {

        val scanFilterBuilder = ScanFilter.Builder()
        val scanFilters = mutableListOf<ScanFilter>()

        // Each service gets a filter of its own, so a device advertising any listed service is found.
        req.filters?.forEach { filter ->
            filter.services?.forEach { service ->
                scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service)).build())
            }
        }

        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val internalCallback = InternalScanCallback(scanner, req, callback)

        // With no services in the request, one empty filter matches every advertising device.
        scanner?.startScan(scanFilters.ifEmpty { listOf(scanFilterBuilder.build()) }, scanSettings, internalCallback)
        callback.onScanStarted(scanner)

        // Stop the scan once the scan duration has passed
        handler.postDelayed({
            // Clearing the flag here lets the next scan() call start a fresh scan after the ten
            // seconds.
            isScanning = false
            scanner?.stopScan(internalCallback)
            callback.onScanEnded(scanner)
        }, SCAN_DURATION)
        EnodeLog.i("${LOG_PREFIX}Scanning started")
    }

    // Throws an Exception when Bluetooth is disabled; does nothing while a scan is already running
    @Throws(Exception::class)
    fun scan(req: RequestDeviceRequest) {
        // Locking keeps two callers from both seeing isScanning false and starting overlapping
        // scans.
        synchronized(this) {
            if (!isBluetoothEnabled()) {
                throw Exception("Cannot scan since Bluetooth is disabled")
            } else if (!isScanning) {
                isScanning = true
                startScanner(req)
            } else return // Ongoing scan
        }
    }

    class InternalScanCallback(
        private val scanner: BluetoothLeScanner?,
        val req: RequestDeviceRequest,
        val callback: Callback
    ) : ScanCallback() {

        /**
         * This set belongs to one scan, so a later scan reports the same devices again.
         */
        private val foundDevices: MutableSet<ScanResult> = mutableSetOf()

        @SuppressLint("MissingPermission")
        private fun handleScanResult(result: ScanResult) {

            val magicSelect = req.magicSelect

            if (magicSelect != null && magicSelect.isNotEmpty() && magicSelect.contains(result.device.name)) {
                // The timed stop is still pending, so onScanEnded fires at the ten-second mark
                // even after a selection.
                scanner?.stopScan(this) // Stop active scan
                callback.onDeviceSelected(result)
            } else {
                synchronized(foundDevices) {
                    // A device advertises repeatedly and each sighting is a new ScanResult, so
                    // matching by address reports each device once per scan.
                    var isFound = false
                    foundDevices.forEach { res ->
                        if (res.device.address == result.device.address) {
                            isFound = true
                        }
                    }

                    if (!isFound) {
                        foundDevices.add(result)
                        callback.onDeviceFound(result)
                    }
                }
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach(::handleScanResult)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleScanResult(result)
        }
    }
}
