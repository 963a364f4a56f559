/*
 * Exposes Bluetooth LE GATT operations to JavaScript in a WebView. Each @JavascriptInterface
 * method takes a return channel and a JSON request string, and answers by resolving or rejecting
 * that channel through kitContext.webViewClient. A request first passes extractRequest, which
 * checks for null, logs, checks the hardware state and decodes the JSON. It then goes through
 * chained lookups, where mustGetDescriptor calls mustGetCharacteristic, which calls
 * mustGetService; each rejects and stops when its object is missing, and otherwise hands the
 * object to a callback. requestDevice instead asks for permissions and runs a BLEScanner whose
 * ScannerCallback drives a device picker dialog.
 */
package io.enode.link.bridge.ble

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.webkit.JavascriptInterface
import io.enode.link.R
import io.enode.link.ble.BLEScanner
import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.ble.IBluetoothRemoteGATTService
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import io.enode.link.bridge.ble.model.IServiceMessage
import io.enode.link.bridge.ble.model.request.CharacteristicRequest
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.request.ConnectionRequest
import io.enode.link.bridge.ble.model.request.DescriptorRequest
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.bridge.ble.model.request.ServiceRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.bridge.ble.model.response.RequestDeviceResponse
import io.enode.link.bridge.ble.model.response.ValueResponse
import io.enode.link.ui.BluetoothDialog
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * Bluetooth interface definitions for controlling the communication to BLE devices.
 */
class BluetoothInterface(private val kitContext: KitContext) {

    companion object {
        /**
         * Put in front of every log message written by this class.
         */
        private const val LOG_PREFIX = "[BluetoothInterface] "
    }

    /**
     * Used to assert all of the standards in a BLE interface. All interface
     * functions must have stringified JSON as input, and every call is logged through EnodeLog.
     * At this point, the hardware state is verified as well, so the IO functions can't work
     * without a correct state.
     */
    private fun <T : Any> extractRequest(
        func: String,
        returnChannel: String,
        input: String?,
        serializer: DeserializationStrategy<T>
    ): T {
        // A missing body is rejected before anything is logged or any hardware state is checked;
        // the thrown exception reaches the calling interface method's catch block, which rejects
        // the channel with it.
        if (input == null) {
            val e = Exception("$func() called without request body")
            EnodeLog.e("${LOG_PREFIX}Every function must have a request body", e)
            throw e
        }
        EnodeLog.i("${LOG_PREFIX}$func($input) with return channel $returnChannel")
        // Runs before decoding, so anything it throws also goes to the caller's catch block and no
        // request is built.
        kitContext.checkBLEHardwareState()
        // Malformed JSON or missing fields make kotlinx.serialization throw here, and the caller
        // turns that into a rejection in the same way.
        return Json.decodeFromString(serializer, input)
    }

    /**
     * Fetch a BLE Remote GATT Characteristic based on the service and characteristic UUIDs of the request.
     */
    private fun mustGetCharacteristic(
        returnChannel: String,
        req: ICharacteristicMessage,
        callback: (IBluetoothRemoteGATTCharacteristic) -> Unit) {
        // Parsed before the lookup, like the service UUID, so a malformed one is rejected by the caller.
        val charUUID = UUID.fromString(req.characteristicUUID)
        // The service lookup comes first, so a bad service is reported as "Invalid Service UUID"
        // before the characteristic is ever looked up.
        mustGetService(returnChannel, req) { service ->
            val characteristic = service.getCharacteristic(charUUID)
            // A missing characteristic rejects the channel, and the caller's callback is skipped,
            // so its resolve never runs.
            if (characteristic == null) {
                reject(returnChannel, Exception("Invalid Characteristic UUID"))
                return@mustGetService
            }
            callback(characteristic)
        }
    }

    /**
     * Fetch a BLE Remote GATT Descriptor, rejecting the request if it doesn't exist.
     */
    private fun mustGetDescriptor(
        returnChannel: String,
        req: IDescriptorMessage,
        callback: (IBluetoothRemoteGATTDescriptor) -> Unit) {
        // Parsed at once, before any lookup starts, so an IllegalArgumentException from a
        // malformed descriptor UUID reaches the interface method's try/catch.
        val descUUID = UUID.fromString(req.descriptorUUID)
        // A descriptor lookup therefore walks from service to characteristic to descriptor, and
        // each missing level rejects with its own message.
        mustGetCharacteristic(returnChannel, req) { characteristic ->
            val descriptor = characteristic.getDescriptor(descUUID)
            if (descriptor == null) {
                reject(returnChannel, Exception("Invalid Descriptor UUID"))
                return@mustGetCharacteristic
            }
            callback(descriptor)
        }
    }

    /**
     * Fetch a primary BLE Remote GATT Service, rejecting the request on error or if it doesn't exist.
     */
    private fun mustGetService(
        returnChannel: String,
        req: IServiceMessage,
        callback: (IBluetoothRemoteGATTService) -> Unit
        ) {
        // The GATT object is chosen by the device address in the request; the primary service is
        // then looked up asynchronously and reported through the lambda.
        val gatt = kitContext.bleService.getGATT(req.address)
        val serviceUUID = UUID.fromString(req.serviceUUID)
        // The error is checked before the null service, so a failed lookup is reported with its
        // own exception rather than as "Invalid Service UUID".
        gatt.getPrimaryService(serviceUUID) { service, error ->
            if (error != null) {
                reject(returnChannel, error)
                return@getPrimaryService
            }
            if (service == null) {
                reject(returnChannel, Exception("Invalid Service UUID"))
                return@getPrimaryService
            }
            callback(service)
        }
    }

    //
    // Responses Over the JavascriptInterface
    //

    /**
     * Send a rejection downstream
     */
    internal fun reject(returnChannel: String, exception: Exception) {
        // Every failure path in this class ends here, and the exception is passed on to the web
        // view client unchanged.
        kitContext.webViewClient.reject(returnChannel, exception)
    }

    /**
     * Resolve a JavaScript promise
     */
    internal fun resolve(returnChannel: String, response: String) {
        // The response is a serialized JSON string, such as EmptyResponse().serialize() or a
        // ValueResponse.
        kitContext.webViewClient.resolve(returnChannel, response)
    }

    //
    // Interface Methods
    //

    @JavascriptInterface
    fun gattConnect(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("gattConnect", returnChannel, input, ConnectionRequest.serializer())
            kitContext.bleService.connect(req.address)

            // Resolves as soon as connect returns; this method does not wait for any separate
            // connection callback.
            resolve(returnChannel, EmptyResponse().serialize())
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun gattDisconnect(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("gattDisconnect", returnChannel, input, ConnectionRequest.serializer())
            kitContext.bleService.disconnect(req.address)

            // Resolves as soon as disconnect returns, in the same way as gattConnect.
            resolve(returnChannel, EmptyResponse().serialize())
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun getCharacteristic(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("getCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
            // The empty response only confirms that the service and the characteristic exist;
            // failed lookups are rejected inside the helper.
            mustGetCharacteristic(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun getDescriptor(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("getDescriptor", returnChannel, input, DescriptorRequest.serializer())
            // Resolves only when all three levels are found.
            mustGetDescriptor(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun getPrimaryService(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("getPrimaryService", returnChannel, input, ServiceRequest.serializer())
            // Resolves only when the service is found.
            mustGetService(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun readCharacteristic(returnChannel: String, input: String?) {
        try {
            // The extractRequest argument is evaluated before mustGetCharacteristic runs, so the
            // request is still validated, logged and hardware-checked first.
            mustGetCharacteristic(
                    returnChannel,
                    extractRequest(
                            "readCharacteristic",
                            returnChannel,
                            input,
                            CharacteristicRequest.serializer()
                    )
            ) { characteristic ->
                val bytes = characteristic.readValue()
                // Bytes are returned as hex text in a ValueResponse, the same form that writes
                // accept in req.hex.
                resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(bytes)).serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun readDescriptor(returnChannel: String, input: String?) {
        try {
            mustGetDescriptor(
                    returnChannel,
                    extractRequest(
                            "readDescriptor",
                            returnChannel,
                            input,
                            DescriptorRequest.serializer()
                    )
            ) { descriptor ->
                val bytes = descriptor.readValue()
                // Same hex encoding as readCharacteristic.
                resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(bytes)).serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun requestDevice(
            returnChannel: String,
            input: String?
    ) {
        try {
            val req = extractRequest(
                "requestDevice", returnChannel, input,
                RequestDeviceRequest.serializer()
            )

            // Permission is asked for only after the request has decoded, and the scan starts only
            // from inside the grant callback.
            kitContext.requestPermissions { granted ->
                if (!granted) {
                    // A denial rejects the channel and no scan is started.
                    reject(returnChannel, Exception("error_permissions_denied"))
                    return@requestPermissions
                }

                // This try has its own catch because the lambda may run after the outer try has
                // already exited.
                try {
                    // Checked again because the permission prompt comes between this point and the
                    // check done in extractRequest.
                    kitContext.checkBLEHardwareState()
                    // Each call builds a new scanner and a new callback bound to this return
                    // channel, so the scan results answer only this request.
                    BLEScanner(kitContext.context, ScannerCallback(returnChannel, req)).scan(req)
                } catch (e: Exception) {
                    reject(returnChannel, e)
                    return@requestPermissions
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun startNotifications(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("startNotifications", returnChannel, input, CharacteristicRequest.serializer())
            // Resolves once the characteristic confirms that notifications started; an error from
            // it rejects the channel.
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.startNotifications { error ->
                    if (error != null) {
                        reject(returnChannel, error)
                        return@startNotifications
                    }
                    resolve(returnChannel, EmptyResponse().serialize())
                }
            }

        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun stopNotifications(
        returnChannel: String,
        input: String?
    ) {
        try {
            val req = extractRequest("stopNotifications", returnChannel, input, CharacteristicRequest.serializer())
            // Mirrors startNotifications: resolves on success and rejects with the reported error.
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.stopNotifications { error ->
                    if (error != null) {
                        reject(returnChannel, error)
                        return@stopNotifications
                    }
                    resolve(returnChannel, EmptyResponse().serialize())
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }

    }

    @JavascriptInterface
    fun writeCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest(
                "writeCharacteristic",
                returnChannel,
                input,
                CharacteristicWriteRequest.serializer()
            )
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.writeValueWithResponse(DataHelper.hexToBytes(req.hex)) { e ->
                    if (e != null) {
                        reject(returnChannel, e)
                        return@writeValueWithResponse
                    }
                    resolve(returnChannel, EmptyResponse().serialize())
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun writeDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest(
                "writeDescriptor",
                returnChannel,
                input,
                DescriptorWriteRequest.serializer()
            )
            mustGetDescriptor(returnChannel, req) { descriptor ->
                descriptor.writeValue(DataHelper.hexToBytes(req.hex)) { e ->
                    if (e != null) {
                        reject(returnChannel, e)
                        return@writeValue
                    }
                    resolve(returnChannel, EmptyResponse().serialize())
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    /**
     * Scan callback backing the device picker dialog. With a magic select the dialog
     * is only shown once the scan has ended, otherwise devices are listed as they are found.
     */
    inner class ScannerCallback(
        val returnChannel: String,
        private val req: RequestDeviceRequest
    ) : BLEScanner.Callback {
        /**
         * Created in init, so it exists before any scan callback can use it.
         */
        private lateinit var dialog: BluetoothDialog
        /**
         * Makes onDeviceSelected resolve the channel at most once, and makes onScanEnded skip the
         * dialog if a device was already chosen.
         */
        private var isDone = false
        /**
         * Collects every result. In magic-select mode the dialog is fed only from this set when
         * the scan ends.
         */
        private val foundDevices = mutableSetOf<ScanResult>()
        private var scanner: BluetoothLeScanner? = null

        init {
            val title = kitContext.context.getString(R.string.linkkitBluetoothDialogTitle)
            // Closing the dialog with no selection rejects the channel instead of resolving it.
            dialog = BluetoothDialog.newInstance(title) { selectedDevice ->
                if (selectedDevice != null) {
                    onDeviceSelected(selectedDevice)
                } else {
                    reject(returnChannel, Exception("No device selected"))
                }
            }
        }

        override fun onDeviceFound(result: ScanResult) {
            foundDevices.add(result)
            // With a non-empty magicSelect, results are held back until onScanEnded.
            if (!req.magicSelect.isNullOrEmpty()) {
                return
            }

            // Without magicSelect, each result is added to the open dialog as soon as it is found.
            dialog.updateItems(setOf(result))
        }

        @SuppressLint("MissingPermission")
        override fun onDeviceSelected(result: ScanResult) {
            // Stops a second selection from resolving the channel again.
            if (isDone) return
            isDone = true

            val deviceId = result.device.address
            // BluetoothDevice.name can be null for a device that advertises no name.
            val deviceName = result.device.name
            val response = RequestDeviceResponse(deviceId, deviceName)
            resolve(returnChannel, response.serialize())
        }

        override fun onScanEnded(scanner: BluetoothLeScanner?) {
            // Without magicSelect the dialog is already open from onScanStarted, so only the
            // progress bar is hidden.
            if (req.magicSelect.isNullOrEmpty()) {
                dialog.hideProgressBar()
                return
            }

            // A device was already chosen, so the picker is not opened.
            if (isDone) {
                return
            }
            // In magic-select mode a scan that found nothing rejects the channel instead of
            // opening an empty dialog.
            if (foundDevices.isEmpty()) {
                reject(returnChannel, Exception("No device found"))
                return
            }

            // All collected results are shown together, and only then is the dialog opened.
            dialog.updateItems(foundDevices)
            dialog.show(kitContext.context.supportFragmentManager, "BluetoothDialog")
        }

        override fun onScanStarted(scanner: BluetoothLeScanner?) {
            this.scanner = scanner
            // In magic-select mode nothing is shown while the scan runs.
            if (!req.magicSelect.isNullOrEmpty()) {
                return
            }

            // Without magicSelect the dialog opens at scan start with a progress bar, which
            // onScanEnded hides.
            dialog.show(kitContext.context.supportFragmentManager, "BluetoothDialog")
            dialog.showProgressBar()
        }

    }
}
