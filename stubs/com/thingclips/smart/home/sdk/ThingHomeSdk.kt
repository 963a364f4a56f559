// Stand-in for the com.thingclips home SDK and its cloud, a server that commands devices (not rebuilt here).
// An in-memory cloud that answers from what was asked before: users and their sessions, homes with their
// devices, activator tokens, and the listeners of homes and devices. A device is in BLE range only once the
// host side adds its ScanDeviceBean to devicesInRange. Callbacks run at once, except an activation, which
// runs on the main looper's next turn, so that stopActivator can still stop it.
package com.thingclips.smart.home.sdk

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.thingclips.smart.android.ble.api.BleScanResponse
import com.thingclips.smart.android.ble.api.ScanDeviceBean
import com.thingclips.smart.android.ble.api.ScanType
import com.thingclips.smart.android.user.api.ILogoutCallback
import com.thingclips.smart.android.user.api.IRegisterCallback
import com.thingclips.smart.android.user.api.IUidLoginCallback
import com.thingclips.smart.android.user.bean.User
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
import org.json.JSONObject

object ThingHomeSdk {
    /** Host side: the devices that a BLE scan finds and that an activation can reach. */
    val devicesInRange = mutableListOf<ScanDeviceBean>()

    private var appKey: String? = null
    private var session: User? = null
    private val users = HashMap<String, User>()
    private val homes = LinkedHashMap<Long, HomeBean>()
    internal val tokens = HashMap<String, Long>()
    private val homeStatusListeners = HashMap<Long, MutableList<IThingHomeStatusListener>>()
    private val homeDeviceStatusListeners = HashMap<Long, MutableList<IThingHomeDeviceStatusListener>>()
    private val devListeners = HashMap<String, IDevListener>()
    private var lastId = 1000L

    private fun nextId() = ++lastId

    private fun homeOfDevice(devId: String?) = homes.values.firstOrNull { home -> home.deviceList.any { it.devId == devId } }

    /** Creates a home owned by the user. */
    private fun createHome(owner: User, name: String?, lon: Double, lat: Double, geoName: String?): HomeBean =
        HomeBean(nextId(), name, geoName, lat, lon).also {
            homes[it.homeId] = it
            owner.homeIds.add(it.homeId)
        }

    /**
     * Only appKey is kept, and only so that the user calls can check that init ran; application
     * and appSecret are ignored here, while the real SDK initialises with all three.
     */
    fun init(application: Application, appKey: String?, appSecret: String?) {
        this.appKey = appKey
    }

    /** Only the real SDK's logging depends on it. */
    fun setDebugMode(debug: Boolean) {}

    fun getUserInstance() = ThingUser

    fun getHomeManagerInstance() = ThingHomeManager

    fun newHomeInstance(homeId: Long) = ThingHome(homeId)

    fun getBleOperator() = ThingBleOperator

    fun getActivator() = ThingActivator

    fun getActivatorInstance() = ThingActivator

    fun getDataInstance() = ThingDataInstance

    fun newDeviceInstance(devId: String?) = ThingDevice(devId)

    object ThingUser {
        /** Logs in the tourist of that country and name, registering it the first time. */
        fun touristRegisterAndLogin(countryCode: String?, nickName: String?, callback: IRegisterCallback) {
            if (appKey == null) return callback.onError(NOT_INITIALIZED, "ThingHomeSdk.init was not called")
            val user = users.getOrPut("tourist/$countryCode/$nickName") { User("tourist-${nextId()}", null) }
            session = user
            callback.onSuccess(user)
        }

        /** Logs in the user of that uid, registering it (with a home, if asked) the first time. */
        fun loginOrRegisterWithUid(countryCode: String, uid: String, password: String, createHome: Boolean, callback: IUidLoginCallback) {
            if (appKey == null) return callback.onError(NOT_INITIALIZED, "ThingHomeSdk.init was not called")
            val user = users.getOrPut("$countryCode/$uid") { User(uid, password) }
            if (user.password != password) return callback.onError(WRONG_PASSWORD, "Wrong password for $uid")
            if (createHome && user.homeIds.isEmpty()) createHome(user, "My Home", 0.0, 0.0, "")
            session = user
            callback.onSuccess(user, user.homeIds.firstOrNull() ?: 0L)
        }

        fun logout(callback: ILogoutCallback) {
            if (session == null) return callback.onError(NOT_LOGGED_IN, "No user is logged in")
            session = null
            callback.onSuccess()
        }
    }

    object ThingHomeManager {
        fun queryHomeList(callback: IThingGetHomeListCallback) {
            val user = session ?: return callback.onError(NOT_LOGGED_IN, "No user is logged in")
            callback.onSuccess(user.homeIds.mapNotNull { homes[it] })
        }

        fun createHome(name: String?, lon: Double, lat: Double, geoName: String?, rooms: List<String>?, callback: IThingHomeResultCallback) {
            val user = session ?: return callback.onError(NOT_LOGGED_IN, "No user is logged in")
            callback.onSuccess(createHome(user, name, lon, lat, geoName))
        }
    }

    class ThingHome internal constructor(private val homeId: Long) {
        private fun notFound() = "Home $homeId does not exist"

        fun getHomeDetail(callback: IThingHomeResultCallback) {
            val home = homes[homeId] ?: return callback.onError(HOME_NOT_FOUND, notFound())
            callback.onSuccess(home)
        }

        /** Removes the home with its devices. */
        fun dismissHome(callback: IResultCallback) {
            val home = homes.remove(homeId) ?: return callback.onError(HOME_NOT_FOUND, notFound())
            users.values.forEach { it.homeIds.remove(homeId) }
            home.deviceList.forEach { devListeners.remove(it.devId) }
            homeStatusListeners.remove(homeId)
            homeDeviceStatusListeners.remove(homeId)
            callback.onSuccess()
        }

        fun registerHomeStatusListener(listener: IThingHomeStatusListener) {
            homeStatusListeners.getOrPut(homeId) { mutableListOf() }.add(listener)
        }

        fun registerHomeDeviceStatusListener(listener: IThingHomeDeviceStatusListener) {
            homeDeviceStatusListeners.getOrPut(homeId) { mutableListOf() }.add(listener)
        }

        fun unRegisterHomeStatusListener(listener: IThingHomeStatusListener) {
            homeStatusListeners[homeId]?.remove(listener)
        }

        fun unRegisterHomeDeviceStatusListener(listener: IThingHomeDeviceStatusListener) {
            homeDeviceStatusListeners[homeId]?.remove(listener)
        }
    }

    object ThingBleOperator {
        /** Reports each device in range. */
        fun startLeScan(timeoutMs: Int, type: ScanType, response: BleScanResponse) {
            // timeoutMs and type are ignored and nothing is scanned: every device in
            // devicesInRange is reported at once, on the caller's thread, from a copy of the list,
            // whereas the real SDK scans over the radio for up to timeoutMs.
            devicesInRange.toList().forEach(response::onResult)
        }
    }

    object ThingActivator {
        private val handler by lazy { Handler(Looper.getMainLooper()) }
        private val pending = HashMap<String?, Runnable>()

        fun getActivatorToken(homeId: Long, callback: IThingActivatorGetToken) {
            if (homes[homeId] == null) return callback.onFailure(HOME_NOT_FOUND, "Home $homeId does not exist")
            val token = "token-${nextId()}"
            tokens[token] = homeId
            callback.onSuccess(token)
        }

        fun newMultiModeActivator() = MultiModeActivator()

        class MultiModeActivator internal constructor() {
            fun startActivator(bean: MultiModeActivatorBean, listener: IExtMultiModeActivatorListener) {
                val job = Runnable {
                    pending.remove(bean.uuid)
                    activate(bean, listener)
                }
                pending.put(bean.uuid, job)?.let(handler::removeCallbacks)
                handler.post(job)
            }

            /** Stops the device's activation while it has not run yet. */
            fun stopActivator(uuid: String) {
                pending.remove(uuid)?.let(handler::removeCallbacks)
            }
        }

        private fun activate(bean: MultiModeActivatorBean, listener: IExtMultiModeActivatorListener) {
            val home = tokens[bean.token]?.let { homes[it] }
                ?: return listener.onFailure(ACTIVATION_TOKEN_INVALID, "Unknown activator token", null)
            if (devicesInRange.none { it.uuid == bean.uuid }) {
                return listener.onFailure(ACTIVATION_DEVICE_UNREACHABLE, "Device ${bean.uuid} is not in range", null)
            }
            val device = DeviceBean("dev-${nextId()}", bean.uuid, bean.uuid, isOnline = true, isLocalOnline = true)
            home.deviceList.add(device)
            homeStatusListeners[home.homeId]?.toList()?.forEach { it.onDeviceAdded(device.devId) }
            listener.onSuccess(device)
        }
    }

    object ThingDataInstance {
        fun getDeviceBean(devId: String?): DeviceBean? = homeOfDevice(devId)?.deviceList?.first { it.devId == devId }
    }

    class ThingDevice internal constructor(private val devId: String?) {
        private fun notFound() = "Device $devId does not exist"

        fun renameDevice(name: String?, callback: IResultCallback) {
            val home = homeOfDevice(devId) ?: return callback.onError(DEVICE_NOT_FOUND, notFound())
            home.deviceList.first { it.devId == devId }.name = name
            devListeners[devId]?.onDevInfoUpdate(devId)
            homeDeviceStatusListeners[home.homeId]?.toList()?.forEach { it.onDeviceInfoUpdate(devId!!) }
            callback.onSuccess()
        }

        fun removeDevice(callback: IResultCallback) {
            val home = homeOfDevice(devId) ?: return callback.onError(DEVICE_NOT_FOUND, notFound())
            home.deviceList.removeAll { it.devId == devId }
            devListeners[devId]?.onRemoved(devId)
            homeStatusListeners[home.homeId]?.toList()?.forEach { it.onDeviceRemoved(devId!!) }
            callback.onSuccess()
        }

        /** Sets the data points given as a JSON object on the device, and tells its listeners. */
        fun publishDps(dps: String, callback: IResultCallback) {
            val home = homeOfDevice(devId) ?: return callback.onError(DEVICE_NOT_FOUND, notFound())
            val values = try {
                JSONObject(dps)
            } catch (e: Exception) {
                return callback.onError(DPS_INVALID, "Data points are no JSON object: $dps")
            }
            val device = home.deviceList.first { it.devId == devId }
            values.keys().forEach { device.dps[it] = values.get(it) }
            devListeners[devId]?.onDpUpdate(devId, dps)
            homeDeviceStatusListeners[home.homeId]?.toList()?.forEach { it.onDeviceDpUpdate(devId!!, dps) }
            callback.onSuccess()
        }

        fun registerDevListener(listener: IDevListener) {
            devId?.let { devListeners[it] = listener }
        }

        fun unRegisterDevListener() {
            devListeners.remove(devId)
        }
    }

    const val NOT_INITIALIZED = "SDK_NOT_INITIALIZED"
    const val NOT_LOGGED_IN = "USER_NOT_LOGGED_IN"
    const val WRONG_PASSWORD = "USER_WRONG_PASSWORD"
    const val HOME_NOT_FOUND = "HOME_NOT_FOUND"
    const val DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND"
    const val DPS_INVALID = "DPS_INVALID"
    const val ACTIVATION_TOKEN_INVALID = 1
    const val ACTIVATION_DEVICE_UNREACHABLE = 2
}
