/*
 * Exercises the page's Bluetooth bridge, the BluetoothInterface that LinkKit registers on its
 * WebView as AndroidBluetooth. It runs against Robolectric's simulated adapter and location
 * manager and a single peripheral whose GATT tree is built in the fields below. Each test calls a
 * bridge method with a channel name and a JSON request, runs the main looper, and compares the
 * last script the WebView evaluated with an expected SDKCallbackHandler call built by resolved or
 * rejected. JUnit makes a fresh instance per test, so each test gets its own activity, peripheral
 * objects and enabled hardware. connected() is the usual first step for anything that needs a GATT
 * link.
 */
package io.enode.link.bridge.ble

import LinkKitHost
import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import io.enode.link.LinkKitTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothInterfaceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val location = app.getSystemService(LocationManager::class.java)
    /**
     * Bridge answers and delayed work such as write retries only happen as tests idle or advance
     * this looper, so delays of seconds pass without real waiting.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    // The peripheral: one primary service with a notifying, writable characteristic and a read-only one.
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Read, write and notify properties with no permission flags; this characteristic is the
     * target of the reads, writes, notifications and change events in the tests.
     */
    private val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, 0)
    /**
     * Read-only and never given a value, so reading it answers an empty hex string and writing it
     * is refused by the device.
     */
    private val readOnly = BluetoothGattCharacteristic(READ_ONLY, PROPERTY_READ, 0)
    /**
     * The descriptor that startNotifications writes; the notification test checks that it ends up
     * holding ENABLE_NOTIFICATION_VALUE.
     */
    private val clientConfig = BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs before
     * linkKit below launches: the adapter and GPS are on and both characteristics sit in the
     * service before any test connects.
     */
    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        characteristic.addDescriptor(clientConfig)
        service.addCharacteristic(characteristic)
        service.addCharacteristic(readOnly)
    }

    /**
     * Launched with a token for the shared log endpoint, the same way as in LinkKitTest.
     */
    private val linkKit = LinkKitHost.launch(LinkKitHost.token(LinkKitTest.endpoint.baseUrl)).get()
    private val webView = shadowOf(LinkKitHost.webView(linkKit))
    /**
     * The bridge object under test, fetched by the JavaScript name the page uses.
     */
    private val bluetooth = webView.getJavascriptInterface("AndroidBluetooth") as BluetoothInterface

    /** What the page was last told, once the main looper has run. */
    private fun answer(): String {
        looper.idle()
        return webView.lastEvaluatedJavascript
    }

    /**
     * Expected success call, with no spaces after commas; the response goes in as a string literal
     * with each quote backslash-escaped, so {"hex":"0aff"} gives
     * SDKCallbackHandler("c","{\"hex\":\"0aff\"}"); and the default {} gives
     * SDKCallbackHandler("c","{}");.
     */
    private fun resolved(response: String = "{}", channel: String = "c") =
        "SDKCallbackHandler(\"$channel\",\"${response.replace("\"", "\\\"")}\");"

    /**
     * Expected failure call, with a space after each comma and null in place of the response; the
     * message goes in unescaped, so only messages without quotes can be matched.
     */
    private fun rejected(message: String, channel: String = "c") = "SDKCallbackHandler(\"$channel\", null, \"$message\");"

    private fun device(): BluetoothDevice = adapter.getRemoteDevice(ADDRESS)

    /**
     * The most recent GATT client opened on the device, so after a reconnect it is the new one.
     */
    private fun gatt(): BluetoothGatt = shadowOf(device()).bluetoothGatts.last()

    private fun characteristicRequest(uuid: UUID = CHARACTERISTIC, service: UUID = SERVICE) =
        """{"address":"$ADDRESS","serviceUUID":"$service","characteristicUUID":"$uuid"}"""

    /**
     * Drops the closing brace of a characteristic request and appends descriptorUUID; tests add a
     * hex field to requests the same way.
     */
    private fun descriptorRequest(uuid: UUID = CLIENT_CONFIG) = characteristicRequest().dropLast(1) + ""","descriptorUUID":"$uuid"}"""

    /** Connects the page to the peripheral and lets its services be discovered. */
    private fun connected(): BluetoothGatt {
        // The bridge answers the connect straight away, before discovery; the service only becomes
        // discoverable and the connection is only reported afterwards, and the idle lets discovery
        // finish.
        bluetooth.gattConnect("c", """{"address":"$ADDRESS"}""")
        assertEquals(resolved(), answer())
        shadowOf(gatt()).addDiscoverableService(service)
        shadowOf(gatt()).notifyConnection(ADDRESS)
        looper.idle()
        return gatt()
    }

    /** A sighting of the peripheral, advertising its 16-bit service 0x180f. */
    private fun scanResult(name: String): ScanResult {
        shadowOf(device()).setName(name)
        // The device's name is set before the result is built, so the bridge reports it as
        // deviceName.
        return ScanResult(device(), 1, 1, 0, 0xff, 127, -60, 0, ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0f, 0x18)), 0L)
    }

    /**
     * Tests either preload scan results here or call directly the callbacks the bridge registered
     * with it.
     */
    private fun scanner() = shadowOf(adapter.bluetoothLeScanner)

    @Test
    fun gattConnectAndDisconnect() {
        val gatt = connected()
        assertTrue(shadowOf(gatt).isConnected)
        // Disconnecting closes the GATT client, and after that, lookups on that address fail as
        // not connected.
        bluetooth.gattDisconnect("c", """{"address":"$ADDRESS"}""")
        assertEquals(resolved(), answer())
        assertTrue(shadowOf(gatt).isClosed)
        bluetooth.getPrimaryService("c", """{"address":"$ADDRESS","serviceUUID":"$SERVICE"}""")
        assertEquals(rejected("Not connected to remote device GATT server"), answer())
    }

    @Test
    fun lookupsMadeDuringDiscoveryAreAnsweredOnceItEnds() {
        bluetooth.gattConnect("c", """{"address":"$ADDRESS"}""")
        answer()
        // Asked while discovery is still running, this request is held: the answer read next is
        // still the connect's success on channel c.
        bluetooth.getPrimaryService("held", """{"address":"$ADDRESS","serviceUUID":"$SERVICE"}""")
        assertEquals(resolved(), answer())
        // A malformed UUID is rejected at once, even mid-discovery, with the message of
        // UUID.fromString.
        bluetooth.getCharacteristic("bad", characteristicRequest().replace("$CHARACTERISTIC", "nope"))
        assertEquals(rejected("Invalid UUID string: nope", "bad"), answer())
        shadowOf(gatt()).addDiscoverableService(service)
        shadowOf(gatt()).notifyConnection(ADDRESS)
        // The end of discovery answers the held request on its own channel.
        assertEquals(resolved(channel = "held"), answer())

        // Once services are discovered, characteristic and descriptor lookups answer straight
        // away.
        bluetooth.getCharacteristic("c", characteristicRequest())
        assertEquals(resolved(), answer())
        bluetooth.getDescriptor("d", descriptorRequest())
        assertEquals(resolved(channel = "d"), answer())
    }

    @Test
    fun readAndWriteInHexThroughTheWriteQueue() {
        val gatt = connected()
        // The bridge reports bytes as lowercase hex, two digits per byte, so 0x0a, 0xff reads as
        // "0aff".
        characteristic.setValue(byteArrayOf(0x0a, 0xff.toByte()))
        bluetooth.readCharacteristic("c", characteristicRequest())
        assertEquals(resolved("""{"hex":"0aff"}"""), answer())
        // A characteristic with no value reads as an empty hex string.
        bluetooth.readCharacteristic("c", characteristicRequest(READ_ONLY))
        assertEquals(resolved("""{"hex":""}"""), answer())

        // Two writes sent back to back run in order: after the looper runs, the last answer is
        // w2's and the last bytes written are 03 04.
        bluetooth.writeCharacteristic("w1", characteristicRequest().dropLast(1) + ""","hex":"0102"}""")
        bluetooth.writeCharacteristic("w2", characteristicRequest().dropLast(1) + ""","hex":"0304"}""")
        assertEquals(resolved(channel = "w2"), answer())
        assertArrayEquals(byteArrayOf(3, 4), shadowOf(gatt).latestWrittenBytes)

        // Descriptor writes take effect: each read returns what was last written, and a second
        // write replaces the first.
        bluetooth.writeDescriptor("c", descriptorRequest().dropLast(1) + ""","hex":"0100"}""")
        assertEquals(resolved(), answer())
        bluetooth.readDescriptor("c", descriptorRequest())
        assertEquals(resolved("""{"hex":"0100"}"""), answer())
        bluetooth.writeDescriptor("again", descriptorRequest().dropLast(1) + ""","hex":"0200"}""")
        assertEquals(resolved(channel = "again"), answer())
        bluetooth.readDescriptor("c", descriptorRequest())
        assertEquals(resolved("""{"hex":"0200"}"""), answer())
    }

    @Test
    fun writeTheDeviceKeepsRefusingIsRetriedThenTimesOut() {
        connected()
        // The device refuses every write to the read-only characteristic, which starts the retries
        // described below.
        bluetooth.writeCharacteristic("c", characteristicRequest(READ_ONLY).dropLast(1) + ""","hex":"01"}""")
        // Ten retries, 100 ms apart, before the page is answered.
        looper.idleFor(Duration.ofMillis(950))
        // Still the connect's answer, so after 950 ms the write has not been answered yet.
        assertEquals(resolved(), answer())
        // A write queued behind the last retry runs once that retry times out.
        looper.runOneTask()
        // Queued while the first write is still pending, this write waits its turn, and the first
        // write is then rejected on channel c.
        bluetooth.writeCharacteristic("next", characteristicRequest(READ_ONLY).dropLast(1) + ""","hex":"02"}""")
        assertEquals(rejected("WRITE_TIMED_OUT"), answer())
        // The second write goes through its own retries and is rejected the same way within 1100
        // ms.
        looper.idleFor(Duration.ofMillis(1100))
        assertEquals(rejected("WRITE_TIMED_OUT", "next"), answer())
    }

    @Test
    fun writeThatTheDeviceFailsIsRejected() {
        val gatt = connected()
        // Keeps the bridge's own callback so that the wrapper below can forward to it.
        val server = shadowOf(gatt).gattCallback
        // Forwards every characteristic write to the bridge with status GATT_WRITE_NOT_PERMITTED,
        // whose platform value 3 appears in the rejection message.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                server.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
        })
        bluetooth.writeCharacteristic("c", characteristicRequest().dropLast(1) + ""","hex":"01"}""")
        assertEquals(rejected("Failed to write to characteristic, status code 3"), answer())
    }

    @Test
    fun notificationsStartByWritingTheClientConfigAndStop() {
        val gatt = connected()
        // The simulated GATT refuses notifications on a characteristic unless told to allow them.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        bluetooth.startNotifications("c", characteristicRequest())
        assertEquals(resolved(), answer())
        // Starting notifications wrote the enable value into the client-config descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig.value)
        bluetooth.stopNotifications("s", characteristicRequest())
        assertEquals(resolved(channel = "s"), answer())

        // The read-only characteristic has neither the notify nor the indicate property.
        bluetooth.startNotifications("c", characteristicRequest(READ_ONLY))
        assertEquals(rejected("Characteristic does not support Indicate or Notify"), answer())
    }

    @Test
    fun requestDeviceListsTheScannedDeviceAndResolvesThePick() {
        // All four permissions are granted up front, so requestDevice goes straight to scanning
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        scanner().addScanResult(scanResult("Plug"))
        // The filter names SERVICE and UNKNOWN while the device advertises only SERVICE, and the
        // device is still listed once.
        bluetooth.requestDevice("c", """{"filters":[{"services":["$SERVICE","$UNKNOWN"]}],"optionalServices":null}""")
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(1, dialog.listView.adapter.count)
        // Clicking the single row resolves with the device's address and name.
        dialog.listView.adapter.getView(0, null, dialog.listView).performClick()
        assertEquals(resolved("""{"deviceId":"$ADDRESS","deviceName":"Plug"}"""), answer())
        // Advances ten seconds so that work the request left delayed on the looper runs inside
        // this test.
        looper.idleFor(Duration.ofSeconds(10))
    }

    @Test
    fun magicSelectPicksTheNamedDeviceWithoutADialog() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // magicSelect lists names to pick automatically, and no filters are given.
        bluetooth.requestDevice("c", """{"filters":null,"optionalServices":null,"magicSelect":["Plug"]}""")
        looper.idle()
        // Results go straight to the one callback the bridge registered: Lamp is passed over and
        // Plug is picked.
        scanner().scanCallbacks.single().onScanResult(1, scanResult("Lamp"))
        scanner().scanCallbacks.single().onScanResult(1, scanResult("Plug"))
        assertEquals(resolved("""{"deviceId":"$ADDRESS","deviceName":"Plug"}"""), answer())
        // The pick stops the scan, and even after ten more seconds no dialog has been shown.
        assertTrue(scanner().scanCallbacks.isEmpty())
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun gattEventsReachThePage() {
        val gatt = connected()
        characteristic.setValue(byteArrayOf(0x2a))
        // A value change is pushed on the fixed channel onCharacteristicChanged, with the address,
        // both UUIDs and the value in hex.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(0x2a))
        assertEquals(resolved("""{"address":"$ADDRESS","serviceUUID":"$SERVICE","characteristicUUID":"$CHARACTERISTIC","hex":"2a"}""",
            "onCharacteristicChanged"), answer())

        // A disconnection is pushed on onGATTServerDisconnected and closes the GATT client.
        shadowOf(gatt).notifyDisconnection(ADDRESS)
        assertEquals(resolved("""{"address":"$ADDRESS"}""", "onGATTServerDisconnected"), answer())
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun badRequestsAndHardwareStatesAreRejected() {
        // A null body and a malformed address each get their own rejection message.
        bluetooth.gattConnect("c", null)
        assertEquals(rejected("gattConnect() called without request body"), answer())
        bluetooth.gattConnect("c", """{"address":"not-an-address"}""")
        assertEquals(rejected("Provided device address is invalid"), answer())

        // With the adapter off, the connect is refused; once GPS is off too, the location error
        // wins, so location is checked before the adapter.
        shadowOf(adapter).setEnabled(false)
        bluetooth.gattConnect("c", """{"address":"$ADDRESS"}""")
        assertEquals(rejected("error_bluetooth_unavailable"), answer())
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        bluetooth.gattConnect("c", """{"address":"$ADDRESS"}""")
        assertEquals(rejected("error_location_unavailable"), answer())
    }

    @Test
    fun unknownUuidsAndAFailedDiscoveryAreRejected() {
        connected()
        // Each level of lookup names its own kind of unknown UUID.
        bluetooth.getPrimaryService("c", """{"address":"$ADDRESS","serviceUUID":"$UNKNOWN"}""")
        assertEquals(rejected("Invalid Service UUID"), answer())
        bluetooth.getCharacteristic("c", characteristicRequest(UNKNOWN))
        assertEquals(rejected("Invalid Characteristic UUID"), answer())
        bluetooth.readDescriptor("c", descriptorRequest(UNKNOWN))
        assertEquals(rejected("Invalid Descriptor UUID"), answer())

        // Reconnects so that a fresh discovery is running when the lookup below is made.
        bluetooth.gattDisconnect("c", """{"address":"$ADDRESS"}""")
        bluetooth.gattConnect("c", """{"address":"$ADDRESS"}""")
        answer()
        bluetooth.getPrimaryService("c", """{"address":"$ADDRESS","serviceUUID":"$SERVICE"}""")
        // The held lookup is rejected when discovery reports GATT_FAILURE.
        shadowOf(gatt()).gattCallback.onServicesDiscovered(gatt(), BluetoothGatt.GATT_FAILURE)
        assertEquals(rejected("Service discovery failed"), answer())
    }

    @Test
    fun requestDeviceIsRejectedWithoutPermissionOrPickOrMatch() {
        // No permissions are granted in this test, so the bridge asks the activity for them; the
        // test answers that request with all of them denied.
        bluetooth.requestDevice("c", """{"filters":null,"optionalServices":null}""")
        looper.idle()
        val request = shadowOf(linkKit).lastRequestedPermission
        linkKit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(rejected("error_permissions_denied"), answer())

        // Granting exactly the permissions that were asked for lets the next request scan and show
        // the picker dialog.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        bluetooth.requestDevice("c", """{"filters":null,"optionalServices":null}""")
        looper.idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(rejected("No device selected"), answer())
        looper.idleFor(Duration.ofSeconds(10))

        // With no scan results at all, magicSelect gives up within ten seconds with No device
        // found.
        bluetooth.requestDevice("c", """{"filters":null,"optionalServices":null,"magicSelect":["Plug"]}""")
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(rejected("No device found"), answer())
    }

    companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        /**
         * All five UUIDs share the Bluetooth base UUID and differ only in their 16-bit part, which
         * is how the scan record can advertise SERVICE in short form.
         */
        val SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        val READ_ONLY: UUID = UUID.fromString("00002a1a-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val UNKNOWN: UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
    }
}
