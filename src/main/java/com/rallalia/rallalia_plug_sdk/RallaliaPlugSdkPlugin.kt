/*
 * Bridges a Flutter app to ThingHomeSdk. Calls arrive on the "rallalia_plug_sdk" method channel,
 * and onMethodCall dispatches on the method name to SDK user, home, device and pairing operations.
 * Each SDK callback answers the pending Result with success, an error or a map of plain values.
 * Asynchronous happenings go to Flutter on a separate event channel, each as a map whose "type"
 * key names the event: pairing outcomes, data point updates, and device, group and mesh changes.
 * currentHomeId and pairingId are shared between calls, so setCurrentHomeId must come before
 * getHomeData and unRegisterListners, and stopPairing acts on what the last startPairing scan
 * found.
 */
package com.rallalia.rallalia_plug_sdk

import android.app.Application
import android.os.Build
import android.util.Log
import com.alibaba.fastjson.JSON
import com.thingclips.smart.android.ble.api.ScanType
import com.thingclips.smart.android.user.api.ILogoutCallback
import com.thingclips.smart.android.user.api.IRegisterCallback
import com.thingclips.smart.android.user.api.IUidLoginCallback
import com.thingclips.smart.android.user.bean.User
import com.thingclips.smart.home.sdk.ThingHomeSdk
import com.thingclips.smart.home.sdk.api.IThingHomeDeviceStatusListener
import com.thingclips.smart.home.sdk.api.IThingHomeStatusListener
import com.thingclips.smart.home.sdk.bean.HomeBean
import com.thingclips.smart.home.sdk.callback.IThingGetHomeListCallback
import com.thingclips.smart.home.sdk.callback.IThingHomeResultCallback
import com.thingclips.smart.sdk.api.IDevListener
import com.thingclips.smart.sdk.api.IExtMultiModeActivatorListener
import com.thingclips.smart.sdk.api.IResultCallback
import com.thingclips.smart.sdk.api.IThingActivatorGetToken
import com.thingclips.smart.sdk.bean.DeviceBean
import com.thingclips.smart.sdk.bean.MultiModeActivatorBean
import com.thingclips.smart.sdk.bean.PauseStateData
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** RallaliaPlugSdkPlugin */
class RallaliaPlugSdkPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel

    /**
     * Captured in onAttachedToEngine and handed to ThingHomeSdk.init by initialize, so initialize
     * can only run after the plugin is attached to an engine, otherwise this lateinit field
     * throws.
     */
    private lateinit var application: Application

    private lateinit var eventChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel; every emission goes through ?. so events raised
     * while Flutter has no subscriber are dropped, not queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Selected by setCurrentHomeId. getHomeData answers an error when it is null,
     * unRegisterListners requires it through !!, and startPairing falls back to 0 when it is null.
     */
    internal var currentHomeId: Long? = null
    /**
     * UUID of the latest device reported by the startPairing scan; every non-null scan result
     * overwrites it, and stopPairing stops the activator for this id only.
     */
    internal var pairingId: String? = null
    /** The home listeners of the last registerListners, which unRegisterListners removes. */
    private var registeredDeviceListenerForHome: IThingHomeDeviceStatusListener? = null
    private var registeredHomeListener: IThingHomeStatusListener? = null




    /**
     * The plugin keeps no activity reference, so the activity lifecycle callbacks do nothing
     * beyond logging.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.i("onAttachedToEngine", "TAG onAttachedToActivity")

        
    }

    /**
     * The application is stored before the handlers are set, so a method call arriving through the
     * channel finds the lateinit field already filled. Both channels share this messenger, with
     * this object as their handler.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.application = (flutterPluginBinding.applicationContext.applicationContext) as Application
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "rallalia_plug_sdk")
        channel.setMethodCallHandler(this)


        // The event channel name differs from the method channel name, so the Dart side has to
        // open both names to receive replies and events.
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "rallalia_tuya_core/events")
        eventChannel.setStreamHandler(this)

    }



    /**
     * With the sink gone, every later emission becomes a no-op until onListen supplies a new sink.
     */
    override fun onCancel(arguments: Any?) {
        eventSink=null
    }

    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Only the channel handlers are detached here; SDK listeners added by registerListners stay in
     * place until unRegisterListners removes them.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    /**
     * Only one sink is kept, so a new subscription replaces the previous one.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }




    /**
     * One if/else chain on call.method; names that match no branch get notImplemented. Branches
     * backed by SDK callbacks answer result from inside those callbacks, so their reply comes
     * after this method has returned.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else if (call.method=="initialize"){

            // Either key is null when the Dart side omits it; both are passed to init as they are.
            val appKey=call.argument<String>("appKey")
            val secretKey=call.argument<String>("secretKey")
            ThingHomeSdk.init(application, appKey, secretKey)
            result.success(true)
        }else if(call.method=="setDebugMode"){
            // A missing or null debugMode counts as false through the == true comparison.
            val debugMode=call.argument<Boolean>("debugMode")
            ThingHomeSdk.setDebugMode(debugMode == true)
            result.success(true)

        }else if (call.method=="loginUserAnonymous"){
            val countryCode=call.argument<String>("countryCode")
            // The "username" argument serves as the user id for the tourist registration.
            val userId=call.argument<String>("username")
            val userInstance = ThingHomeSdk.getUserInstance()
            userInstance.touristRegisterAndLogin(countryCode,userId, object: IRegisterCallback{
                override fun onError(code: String?, error: String?) {
                    // The SDK error code goes into the details slot of the Flutter error, while
                    // its code slot is the fixed "Error".
                    result.error("Error", error, code)
                }

                override fun onSuccess(user: User?) {
                    result.success(true)
                }

            })


        }else if (call.method=="loginUserUUID"){
            val countryCode=call.argument<String>("countryCode")
            val uuid=call.argument<String>("username")
            val password=call.argument<String>("password")
            val userInstance = ThingHomeSdk.getUserInstance()
            // countryCode and username are required, and !! throws when either is absent. When
            // password is absent, the uuid itself is used as the password.
            userInstance.loginOrRegisterWithUid(countryCode!!, uuid!!, password ?: uuid, true, object: IUidLoginCallback{
                override fun onError(code: String?, error: String?) {
                    result.error("Error", error, code)
                }

                override fun onSuccess(user: User, gid: Long) {
                    // The gid is nested under homeId; for example, gid 1234 replies {result: true,
                    // homeId: {gid: 1234}}.
                    val response = mapOf("result" to true, "homeId" to mapOf("gid" to gid))

                    result.success(response)
                }

            })



        }else if (call.method == "logout") {
            // The try covers only the synchronous getUserInstance and logout calls; failures the
            // SDK reports later arrive through onError instead.
            try {
                val userInstance = ThingHomeSdk.getUserInstance()
                userInstance.logout(object : ILogoutCallback {
                    override fun onError(code: String?, error: String?) {
                        // A null SDK message becomes "Unknown error", so Flutter always receives a
                        // message.
                        val message = error ?: "Unknown error"
                        result.error("Error", message, code)
                    }

                    override fun onSuccess() {
                        result.success(true)
                    }
                })
            } catch (e: Exception) {
                result.error("InitializationError", "SDK not initialized or context is null: ${e.message}", null)
            }
        } else if(call.method=="getHomeList"){
            val homeManagerInstance = ThingHomeSdk.getHomeManagerInstance()
            homeManagerInstance.queryHomeList( object: IThingGetHomeListCallback {
                // A null list answers an empty list, and a non-null one answers a map with a
                // "homes" key, so the Dart side receives two different shapes.
                override fun onSuccess(homeList: List<HomeBean>?) {

                    if (homeList != null) {
                        // Each HomeBean is flattened into a map of plain values that the standard
                        // message codec can carry; lat and lon are renamed latitude and longitude.
                        val homes = homeList.map { homeBean ->
                            mapOf(
                                "homeId" to homeBean.homeId,
                                "name" to homeBean.name,
                                "geoName" to homeBean.geoName,
                                "latitude" to homeBean.lat,
                                "longitude" to homeBean.lon
                            )
                        }
                        val response = mapOf("homes" to homes)
                        result.success(response)
                    } else {
                        result.success(emptyList<Any>())
                    }
                }

                override fun onError(errorCode: String?, error: String?) {
                    result.error("Error", error, null)
                }
            })
        }else if(call.method=="addHome"){
            val name=call.argument<String>("name")
            val geoName=call.argument<String>("geoName")
            val lat=call.argument<Double>("latitude")
            val lng=call.argument<Double>("longitude")
            val rooms=call.argument<List<String>>("rooms")
            val homeManagerInstance = ThingHomeSdk.getHomeManagerInstance()
            // createHome takes longitude before latitude. Both coordinates are required, and !!
            // throws when either is missing, while name, geoName and the rooms list of names are
            // passed even when null. The reply is the new homeId, or null when no bean comes back.
            homeManagerInstance.createHome(name, lng!!, lat!!, geoName,rooms, object: IThingHomeResultCallback {
                override fun onSuccess(homeBean: HomeBean?) {
                    result.success(homeBean?.homeId)
                }

                override fun onError(errorCode: String?, errorMsg: String?) {
                    result.error("Error", errorMsg, null)
                }

            })
        }else if(call.method=="setCurrentHomeId"){
            val homeId=call.argument<Int>("homeId")
            // A missing homeId clears the selection back to null.
            currentHomeId = homeId?.toLong()
            result.success(true)
        }else if(call.method=="deleteHomeById"){
            // homeId is required, because !! on the next line throws when it is absent.
            val homeId=call.argument<Int>("homeId")?.toLong()
       
      
            ThingHomeSdk.newHomeInstance(homeId!!).dismissHome(object: IResultCallback {
                override fun onSuccess() {
                    result.success(true)
                }

                override fun onError(code: String?, error: String?) {
                    result.error("Error", error, null)
                }
            })
        }else if(call.method=="startPairing"){
            // The call answers true as soon as the scan starts. The pairing outcome reaches
            // Flutter only as a devicePaired or addingDeviceFailed event.
            val ssid=call.argument<String>("wifiUUID")
            val password=call.argument<String>("wifiPassword")
            val scanType = ScanType.SINGLE // Adjust the scan type as needed
            // 60 * 1000 = 60000 ms, a one-minute scan window.
            val miniScanTime = 60 * 1000 // Scan time in milliseconds
            // Every non-null scan result overwrites pairingId and starts its own token request and
            // activation.
            ThingHomeSdk.getBleOperator().startLeScan(miniScanTime, scanType) { scanDevice ->
                if (scanDevice != null) {
                    pairingId= scanDevice.uuid
                    // Without a selected home, 0 is used as the home id for both the token and the
                    // activator bean.
                    val homeId = currentHomeId ?: 0L
                    ThingHomeSdk.getActivator().getActivatorToken(homeId, object : IThingActivatorGetToken{
                        override fun onSuccess(token: String?) {
                            // The bean combines the BLE identifiers from the scan result with the
                            // Wi-Fi credentials, the fresh token and the home id.
                            val bean = MultiModeActivatorBean().apply {
                                deviceType = scanDevice.deviceType
                                uuid = scanDevice.uuid
                                address = scanDevice.address
                                mac = scanDevice.mac
                                this.ssid = ssid  // Sets the Wi-Fi SSID
                                this.pwd = password
                                this.token = token  // Sets the token
                                this.homeId =homeId  // Sets the home ID
                                // 120000 ms gives activation two minutes, twice the scan window.
                                timeout = 120000 // Sets the timeout value
                            }

                            ThingHomeSdk.getActivator().newMultiModeActivator().startActivator(bean,  object : IExtMultiModeActivatorListener{
                                override fun onSuccess(bean: DeviceBean?) {
                                    // The event carries only its type; the paired DeviceBean is
                                    // not forwarded to Flutter.
                                    eventSink?.success(mapOf("type" to "devicePaired"))


                                }

                                override fun onFailure(code: Int, msg: String?, handle: Any?) {
                                    eventSink?.success(mapOf("type" to "addingDeviceFailed"))

                                }

                                // Pause states are only logged and are never sent to Flutter.
                                override fun onActivatorStatePauseCallback(stateData: PauseStateData?) {
                                    Log.i("rallalia plugs", "onActivatorStatePauseCallback: ${stateData?.data}")
                                }

                            })
                        }

                        // The call was answered when the scan started, so a failure is an event too.
                        override fun onFailure(code: String?, msg: String?) {
                            eventSink?.success(mapOf("type" to "addingDeviceFailed"))
                        }

                    })
                }
            }
            // This reply is sent before any scan result arrives.
            result.success(true)

        }else if (call.method=="stopPairing"){
            // When no device has been found yet, nothing is stopped, but the call still answers
            // true.
            pairingId?.let {
                ThingHomeSdk.getActivator().newMultiModeActivator().stopActivator(
                    it
                )
            }
            result.success(true)
        }else if (call.method=="getHomeData"){
            // The early return keeps this error as the only reply.
            if (currentHomeId==null){
                result.error("Error", "Home ID is not set", null)
                return
            }
            ThingHomeSdk.newHomeInstance(currentHomeId!!).getHomeDetail(object: IThingHomeResultCallback {
                override fun onSuccess(homeBean: HomeBean?) {
                    val deviceList=homeBean?.deviceList

                    // Each device becomes a plain map; dps is passed exactly as the DeviceBean
                    // holds it.
                    val devices = deviceList!!.map { deviceBean ->
                        mapOf(
                            "uuid" to deviceBean.uuid,
                            "deviceId" to deviceBean.devId,
                            "name" to deviceBean.name,
                            "isOnline" to deviceBean.isOnline,
                            "isLocalOnline" to deviceBean.isLocalOnline,
                            "dps" to deviceBean.dps
                        )
                    }

                    val response = mapOf("devices" to devices)
                    result.success(response)
                }

                override fun onError(code: String?, error: String?) {
                    result.error("Error", error, null)
                }

            })

        }else if (call.method=="getDeviceById"){
            val deviceId=call.argument<String>("deviceId")
            ThingHomeSdk.getDataInstance().getDeviceBean(deviceId)
            result.success(true)
        }else if (call.method=="removeDeviceById"){
            val deviceId=call.argument<String>("deviceId")
            val device = ThingHomeSdk.newDeviceInstance(deviceId)
            // An SDK error is answered as success(false), not as a Flutter error, so the Dart side
            // checks the boolean to tell the outcome.
            device?.removeDevice(object: IResultCallback {
                override fun onSuccess() {
                    result.success(true)
                }

                override fun onError(code: String?, error: String?) {
                    result.success(false)
                }
            })
        }else if (call.method=="updateDeviceName"){
            val deviceId=call.argument<String>("deviceId")
            val name=call.argument<String>("name")
            val device = ThingHomeSdk.newDeviceInstance(deviceId)
            device?.renameDevice(name, object :IResultCallback{
                override fun onError(code: String?, error: String?) {
                    result.error("Error", error, null)
                }

                override fun onSuccess() {
                    result.success(true)
                }

            })
        } else if (call.method=="controlDeviceById"){
            val deviceId=call.argument<String>("deviceId")
            val payload=call.argument<Boolean>("payload")
            val device = ThingHomeSdk.newDeviceInstance(deviceId)
            // Only data point "1" is written; for example, payload true is published as the JSON
            // {"1":true}.
            val dps = mapOf(
                "1" to payload
            )
            val jsonDps = JSON.toJSONString(dps)

            if (jsonDps != null) {
                device.publishDps(jsonDps, object:IResultCallback{
                    override fun onError(code: String?, error: String?) {
                        result.error("Error", error, null)
                    }
    
                    override fun onSuccess() {
                        result.success(true)
                    }
    
                })
            }
        }else if (call.method=="registerListners"){
            // Read as any Number, so the id is accepted whether the codec delivers an Int or a
            // Long; it is required through !! below.
            val homeId=call.argument<Number>("homeId")?.toLong()
            // One listener instance is shared by every device of the home and forwards updates
            // tagged with the device id.
            val devListener = object :IDevListener{
                override fun onDpUpdate(devId: String?, dpStr: String?) {
                    eventSink?.success(mapOf("type" to "onDpUpdate", "devId" to devId, "dpStr" to dpStr))

                }

                override fun onRemoved(devId: String?) {
                    eventSink?.success(mapOf("type" to "onRemoved", "devId" to devId))
                }

                override fun onStatusChanged(devId: String?, online: Boolean) {
                    eventSink?.success(mapOf("type" to "onStatusChanged", "devId" to devId, "online" to online))
                }

                override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
                    
                }

                override fun onDevInfoUpdate(devId: String?) {
                   
                }

            }
            // The home-level listener's data point event carries only its type, without devId or
            // dpStr, while its other events include devId.
            val deviceListenerForHome=object :IThingHomeDeviceStatusListener{
                override fun onDeviceDpUpdate(devId: String, dpStr: String) {
                    eventSink?.success(mapOf("type" to "deviceDpsUpdatedForHome"))
                }

                override fun onDeviceStatusChanged(devId: String, status: Boolean) {
                    eventSink?.success(mapOf("type" to "onDeviceStatusChanged", "devId" to devId, "online" to status))
                }

                override fun onDeviceInfoUpdate(devId: String) {
                    eventSink?.success(mapOf("type" to "onDeviceInfoUpdate", "devId" to devId))
                }

            }

          

            // Reports device, group and mesh membership changes of the home as events.
            val homeListener=object :IThingHomeStatusListener{
                override fun onDeviceAdded(devId: String) {
                    eventSink?.success(mapOf("type" to "onDeviceAdded", "devId" to devId))
                }

                override fun onDeviceRemoved(devId: String) {
                    eventSink?.success(mapOf("type" to "onDeviceRemoved", "devId" to devId))
                    // A removed device also has the per-device listener dropped from a fresh
                    // instance for its id.
                    val device = ThingHomeSdk.newDeviceInstance(devId)
                    device?.unRegisterDevListener()
                }

                override fun onGroupAdded(groupId: Long) {
                    eventSink?.success(mapOf("type" to "onGroupAdded", "groupId" to groupId))
                }

                override fun onGroupRemoved(groupId: Long) {
                    eventSink?.success(mapOf("type" to "onGroupRemoved", "groupId" to groupId))
                }

                override fun onMeshAdded(meshId: String?) {
                    eventSink?.success(mapOf("type" to "onMeshAdded", "meshId" to meshId))
                }


            }

            // Register the device listener on every device of the home, then answer
            ThingHomeSdk.newHomeInstance(homeId!!).getHomeDetail(object : IThingHomeResultCallback {
                override fun onSuccess(bean: HomeBean?) {
                    // deviceList is required through !!, and the reply is sent only after every
                    // device has received devListener.
                    for (deviceBean in bean?.deviceList!!) {
                        val device = ThingHomeSdk.newDeviceInstance(deviceBean?.devId)
                        device?.registerDevListener(devListener)
                    }
                    result.success(true)
                }

                override fun onError(code: String?, error: String?) {
                    Log.e("Error", "Error: ${error}")
                    result.error("Error", error, null)
                }
            })

    


            // Two separate instances for the same home: one carries the device status listener and
            // the other the home status listener. Their getHomeDetail calls only log errors.
            val homeInstance = ThingHomeSdk.newHomeInstance(homeId)
            val homeInstanceForDevices = ThingHomeSdk.newHomeInstance(homeId)
            homeInstance?.getHomeDetail(object : IThingHomeResultCallback {
                override fun onSuccess(bean: HomeBean?) {
                   
                }

                override fun onError(code: String?, error: String?) {
                    Log.e("Error", "Error: ${error}")
                }

            })
            homeInstanceForDevices?.getHomeDetail(object : IThingHomeResultCallback {
                override fun onSuccess(bean: HomeBean?) {
                   
                }

                override fun onError(code: String?, error: String?) {
                    Log.e("Error", "Error: ${error}")
                }

            })

            homeInstance?.registerHomeDeviceStatusListener(deviceListenerForHome)
            homeInstanceForDevices?.registerHomeStatusListener(homeListener)
            // Kept so unRegisterListners can remove these exact objects; a second registerListners
            // overwrites them, leaving only the newest pair removable.
            registeredDeviceListenerForHome = deviceListenerForHome
            registeredHomeListener = homeListener
        }
        else if (call.method=="unRegisterListners"){
            // Uses currentHomeId rather than the homeId given to registerListners, so
            // setCurrentHomeId must name the same home. Per-device listeners are not removed here.
            val homeInstance = ThingHomeSdk.newHomeInstance(currentHomeId!!)
            registeredDeviceListenerForHome?.let { homeInstance?.unRegisterHomeDeviceStatusListener(it) }
            registeredHomeListener?.let { homeInstance?.unRegisterHomeStatusListener(it) }
            result.success(true)
        }
        else {
            // Any method name not matched above lands here.
            result.notImplemented()
        }
    }

    /**
     * As with attachment, this only logs.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

        Log.i("onAttachedToEngine", "TAG onReattachedToActivityForConfigChanges")
    }

}
