/*
 * Exercises RallaliaPlugSdkPlugin over FlutterHost, with a fresh plug-in, host and user for each
 * test and the event channel already listened to. Helpers log in, list homes and devices, put scan
 * beans into ThingHomeSdk.devicesInRange and pair them. That list lives on ThingHomeSdk and
 * outlives each test, so init empties it first. Tests cover channel registration, login and
 * logout, homes, pairing and its failures, device calls, listener events, scan results and error
 * replies.
 */
package com.rallalia.rallalia_plug_sdk

import FlutterHost
import android.os.Looper
import com.thingclips.smart.android.ble.api.ScanDeviceBean
import com.thingclips.smart.home.sdk.ThingHomeSdk
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rallalia.scan.ScanResultHandler

@RunWith(RobolectricTestRunner::class)
class RallaliaPlugSdkPluginTest {
    private val plugin = RallaliaPlugSdkPlugin()
    private val host = FlutterHost(plugin, RuntimeEnvironment.getApplication()).apply { listen(EVENTS) }
    /**
     * nanoTime makes each test's user name new, so no earlier test's logins affect it.
     */
    private val user = "user-${System.nanoTime()}"

    init {
        ThingHomeSdk.devicesInRange.clear()
    }

    private fun send(method: String, arguments: Map<String, Any?> = emptyMap()) = host.call(CHANNEL, method, arguments)

    /** Logs a new user in and answers the id of the home made for it. */
    @Suppress("UNCHECKED_CAST")
    private fun login(): Long {
        send("initialize", mapOf("appKey" to "key", "secretKey" to "secret"))
        // The reply's homeId entry is itself a map whose gid holds the home id as a Long.
        val reply = send("loginUserUUID", mapOf("countryCode" to "33", "username" to user)) as Map<String, Map<String, Long>>
        return reply.getValue("homeId").getValue("gid")
    }

    @Suppress("UNCHECKED_CAST")
    private fun homes() = (send("getHomeList") as Map<String, List<Map<String, Any?>>>).getValue("homes")

    @Suppress("UNCHECKED_CAST")
    private fun devices() = (send("getHomeData") as Map<String, List<Map<String, Any?>>>).getValue("devices")

    private fun inRange(uuid: String = "uuid-${System.nanoTime()}") = ScanDeviceBean(uuid).also { ThingHomeSdk.devicesInRange.add(it) }

    /** Pairs a device in range into the home and answers its device id. */
    private fun paired(home: Long): String {
        // Pairing puts the device in the current home, so that home is set first.
        send("setCurrentHomeId", mapOf("homeId" to home.toInt()))
        val bean = inRange()
        send("startPairing", mapOf("wifiUUID" to "wifi", "wifiPassword" to "pw"))
        // single fails unless exactly one device has the new bean's uuid; that device's deviceId
        // is a String.
        return devices().single { it["uuid"] == bean.uuid }["deviceId"] as String
    }

    @Test
    fun attachAndDetachSetAndClearBothHandlers() {
        // Attaching registered exactly one method channel and one event channel, and detaching
        // must remove both.
        assertEquals(setOf(CHANNEL), host.messenger.methodCallHandlers.keys)
        assertEquals(setOf(EVENTS), host.messenger.streamHandlers.keys)
        plugin.onDetachedFromEngine(host.binding)
        assertTrue(host.messenger.methodCallHandlers.isEmpty() && host.messenger.streamHandlers.isEmpty())
    }

    @Test
    fun platformVersionNamesTheAndroidRelease() {
        assertEquals("Android 15", send("getPlatformVersion"))
    }

    @Test
    fun initializeAndDebugModeAnswerTrueAndLetUsersLogIn() {
        assertEquals(true, send("initialize", mapOf("appKey" to "key", "secretKey" to "secret")))
        assertEquals(true, send("setDebugMode", mapOf("debugMode" to true)))
        assertEquals(true, send("loginUserAnonymous", mapOf("countryCode" to "33", "username" to user)))
    }

    @Test
    fun uidLoginAnswersTheUsersHomeAsGid() {
        val home = login()
        assertEquals(listOf(home), homes().map { it["homeId"] })
        // A second login of the same user gives back the same home rather than making another one.
        assertEquals(home, login())

        val other = "other-$user"
        // Once other has logged in with password secret, logging in with another password must
        // reply with code Error.
        send("loginUserUUID", mapOf("countryCode" to "33", "username" to other, "password" to "secret"))
        assertEquals("Error", (send("loginUserUUID", mapOf("countryCode" to "33", "username" to other, "password" to other)) as FlutterHost.Error).code)
    }

    @Test
    fun logoutEndsTheSession() {
        login()
        assertEquals(true, send("logout"))
        // After logout, both home calls and a second logout reply with code Error.
        assertEquals("Error", (send("getHomeList") as FlutterHost.Error).code)
        assertEquals("Error", (send("logout") as FlutterHost.Error).code)
    }

    @Test
    fun addedHomesAreListedWithTheirPlace() {
        login()
        val home = send("addHome", mapOf("name" to "Home", "geoName" to "Lyon", "latitude" to 45.7, "longitude" to 4.8, "rooms" to listOf("Hall")))
        val listed = homes().single { it["homeId"] == home }
        assertEquals(listOf("Home", "Lyon", 45.7, 4.8), listOf(listed["name"], listed["geoName"], listed["latitude"], listed["longitude"]))
    }

    @Test
    fun homeDataListsTheCurrentHomesDevices() {
        val device = paired(login())
        assertEquals(listOf(device), devices().map { it["deviceId"] })
    }

    @Test
    fun deletedHomeIsNoLongerListedAndUnknownOneFails() {
        val home = login()
        // The id goes in as an Int; deleting the same home again replies with code Error.
        assertEquals(true, send("deleteHomeById", mapOf("homeId" to home.toInt())))
        assertTrue(homes().isEmpty())
        assertEquals("Error", (send("deleteHomeById", mapOf("homeId" to home.toInt())) as FlutterHost.Error).code)
    }

    @Test
    fun pairingAddsTheDeviceInRangeAndStopPairingStopsIt() {
        paired(login())
        // Pairing emits exactly one event, a devicePaired map with no other keys.
        assertEquals(listOf(mapOf("type" to "devicePaired")), host.events)

        ThingHomeSdk.devicesInRange.clear()
        val next = inRange()
        // With the activation still pending, stopPairing cancels it: no second event arrives and
        // the new device never joins the home.
        startPairingUnanswered()
        assertEquals(true, send("stopPairing"))
        assertEquals(1, host.events.size)
        assertFalse(devices().any { it["uuid"] == next.uuid })
    }

    @Test
    fun devicesAreFoundRenamedAndRemoved() {
        val device = paired(login())
        assertEquals(true, send("getDeviceById", mapOf("deviceId" to device)))
        assertEquals(true, send("updateDeviceName", mapOf("deviceId" to device, "name" to "Lamp")))
        assertEquals("Lamp", devices().single()["name"])
        assertEquals(true, send("removeDeviceById", mapOf("deviceId" to device)))
        assertTrue(devices().isEmpty())
    }

    @Test
    fun controlPublishesThePayloadOnDataPointOne() {
        val device = paired(login())
        assertEquals(true, send("controlDeviceById", mapOf("deviceId" to device, "payload" to true)))
        // The payload lands on data point 1, so dps maps "1" to true.
        assertEquals(mapOf("1" to true), devices().single()["dps"])
    }

    @Test
    fun registeredListenersForwardDeviceAndHomeEventsUntilUnregistered() {
        val home = login()
        val device = paired(home)
        // Drops the devicePaired event from pairing so that only listener events are compared.
        host.events.clear()
        assertEquals(true, send("registerListners", mapOf("homeId" to home.toInt())))
        send("controlDeviceById", mapOf("deviceId" to device, "payload" to false))
        send("updateDeviceName", mapOf("deviceId" to device, "name" to "Fan"))
        // A control raises onDpUpdate, which carries the new dps as JSON text, and then
        // deviceDpsUpdatedForHome; a rename raises onDeviceInfoUpdate.
        assertEquals(
            listOf(
                mapOf("type" to "onDpUpdate", "devId" to device, "dpStr" to "{\"1\":false}"),
                mapOf("type" to "deviceDpsUpdatedForHome"),
                mapOf("type" to "onDeviceInfoUpdate", "devId" to device)
            ), host.events
        )
        host.events.clear()
        // After unregistering, a control still raises onDpUpdate but no longer the home event.
        assertEquals(true, send("unRegisterListners"))
        send("controlDeviceById", mapOf("deviceId" to device, "payload" to true))
        assertEquals(listOf(mapOf("type" to "onDpUpdate", "devId" to device, "dpStr" to "{\"1\":true}")), host.events)
        host.events.clear()
        send("removeDeviceById", mapOf("deviceId" to device))
        // A removal raises onRemoved here too.
        assertEquals(listOf("onRemoved"), host.events.map { (it as Map<*, *>)["type"] })
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(FlutterHost.NotImplemented, send("reboot"))
    }

    @Test
    fun scanResultIsRememberedAndAWifiDeviceAsksForATokenOfTheCurrentHome() {
        val home = login()
        // Builds a ScanResultHandler directly with empty refs and its own Replies, so scan results
        // are fed in one at a time without going through the method channel.
        val handler = ScanResultHandler(plugin, Ref.ObjectRef(), Ref.ObjectRef<Any>(), Replies())
        // Counts the tokens already in the shared map, so that only those added below are
        // compared.
        val tokens = ThingHomeSdk.tokens.size
        // Before setCurrentHomeId, the scan is remembered as pairingId but asks for no token.
        handler.onResult(ScanDeviceBean("scanned-1"))
        assertEquals("scanned-1", plugin.pairingId)
        assertEquals(tokens, ThingHomeSdk.tokens.size)

        send("setCurrentHomeId", mapOf("homeId" to home.toInt()))
        // A bean of config type config_type_ble asks for no token either.
        handler.onResult(ScanDeviceBean("scanned-2", configType = "config_type_ble"))
        assertEquals(tokens, ThingHomeSdk.tokens.size)
        handler.onResult(ScanDeviceBean("scanned-3"))
        assertEquals("scanned-3", plugin.pairingId)
        // Only scanned-3 added a token, and its value is the current home's id.
        assertEquals(listOf(home), ThingHomeSdk.tokens.values.drop(tokens))

        // The user has no home with id 1, so the handler's error reaches its own Replies.
        send("setCurrentHomeId", mapOf("homeId" to 1))
        val replies = Replies()
        ScanResultHandler(plugin, Ref.ObjectRef(), Ref.ObjectRef<Any>(), replies).onResult(ScanDeviceBean("scanned-4"))
        assertEquals(listOf("Home 1 does not exist"), replies.errors)
    }

    @Test
    fun homeDataWithoutACurrentHomeFails() {
        assertEquals(FlutterHost.Error("Error", "Home ID is not set", null), send("getHomeData"))
    }

    @Test
    fun failedRemovalAnswersFalse() {
        login()
        // An unknown device id is answered with false rather than an Error.
        assertEquals(false, send("removeDeviceById", mapOf("deviceId" to "no-such-device")))
    }

    @Test
    fun failedActivationRaisesAddingDeviceFailed() {
        val bean = inRange()
        // Without a current home, startPairing still answers true, but the activation fails and
        // raises addingDeviceFailed.
        assertEquals(true, send("startPairing"))
        assertEquals(listOf(mapOf("type" to "addingDeviceFailed")), host.events)
        host.events.clear()

        send("setCurrentHomeId", mapOf("homeId" to login().toInt()))
        startPairingUnanswered()
        // Taking the bean out of range while activation is pending makes the activation fail once
        // the looper runs.
        ThingHomeSdk.devicesInRange.remove(bean)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("type" to "addingDeviceFailed")), host.events)
        assertTrue(devices().isEmpty())
    }

    /** Starts pairing without letting the looper run, so the activation is still pending. */
    private fun startPairingUnanswered() =
        host.messenger.methodCallHandlers.getValue(CHANNEL).onMethodCall(MethodCall("startPairing", emptyMap<String, Any>()), Replies())

    /**
     * A MethodChannel.Result that keeps only error messages; success and notImplemented are
     * ignored.
     */
    private class Replies : MethodChannel.Result {
        val errors = mutableListOf<String?>()
        override fun success(result: Any?) = Unit
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            errors.add(errorMessage)
        }
        override fun notImplemented() = Unit
    }

    companion object {
        const val CHANNEL = "rallalia_plug_sdk"
        const val EVENTS = "rallalia_tuya_core/events"
    }
}
