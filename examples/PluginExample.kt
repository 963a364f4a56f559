/*
 * Takes RallaliaPlugSdkPlugin through a whole session over FlutterHost: initialize and log in, add
 * two homes and pick one, pair a plug put in BLE range, control, rename and remove it, then delete
 * the home and log out. send prints each call with its arguments and reply, then prints and clears
 * the events gathered since. Every event therefore appears under the call that raised it.
 */
import com.rallalia.rallalia_plug_sdk.RallaliaPlugSdkPlugin
import com.thingclips.smart.android.ble.api.ScanDeviceBean
import com.thingclips.smart.home.sdk.ThingHomeSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Attaches the plug-in as the Flutter engine would and walks through its jobs, printing each reply
 * and event. Run: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
    @Test
    fun run() {
        val host = FlutterHost(RallaliaPlugSdkPlugin(), RuntimeEnvironment.getApplication())
        host.listen("rallalia_tuya_core/events")
        fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
            val reply = host.call("rallalia_plug_sdk", method, arguments)
            println("$method $arguments -> $reply")
            host.events.forEach { println("  event: $it") }
            host.events.clear()
            return reply
        }

        send("initialize", mapOf("appKey" to "example-key", "secretKey" to "example-secret"))
        send("loginUserUUID", mapOf("countryCode" to "33", "username" to "example-user"))
        // addHome replies with the new home's id as a Long. The calls below pass it back as an Int
        // where a home id is expected, and as the Long to registerListners.
        val home = send("addHome", mapOf("name" to "Home", "geoName" to "Lyon", "latitude" to 45.76, "longitude" to 4.83, "rooms" to listOf("Kitchen"))) as Long
        send("addHome", mapOf("name" to "Cabin", "geoName" to "Annecy", "latitude" to 45.9, "longitude" to 6.12, "rooms" to emptyList<String>()))
        send("getHomeList")
        send("setCurrentHomeId", mapOf("homeId" to home.toInt()))

        // The host side brings a plug in BLE range before pairing.
        ThingHomeSdk.devicesInRange.add(ScanDeviceBean("example-plug-uuid", address = "AA:BB:CC:DD:EE:01", mac = "aabbccddee01"))
        send("startPairing", mapOf("wifiUUID" to "home-wifi", "wifiPassword" to "secret"))
        @Suppress("UNCHECKED_CAST")
        val devices = (send("getHomeData") as Map<String, List<Map<String, Any?>>>).getValue("devices")
        val deviceId = devices.first()["deviceId"]

        send("registerListners", mapOf("homeId" to home))
        send("controlDeviceById", mapOf("deviceId" to deviceId, "payload" to true))
        send("updateDeviceName", mapOf("deviceId" to deviceId, "name" to "Kettle"))
        send("getHomeData")
        send("removeDeviceById", mapOf("deviceId" to deviceId))
        send("deleteHomeById", mapOf("homeId" to home.toInt()))
        send("getHomeList")
        send("logout")
    }
}
