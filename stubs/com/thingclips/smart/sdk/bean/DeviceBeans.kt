// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): a paired device and what an activation is given.
package com.thingclips.smart.sdk.bean

class DeviceBean(
    var devId: String,
    var uuid: String?,
    var name: String?,
    var isOnline: Boolean,
    var isLocalOnline: Boolean,
    var dps: MutableMap<String, Any> = LinkedHashMap()
)

class MultiModeActivatorBean {
    var deviceType: Int = 0
    var uuid: String? = null
    var address: String? = null
    var mac: String? = null
    var ssid: String? = null
    var pwd: String? = null
    var token: String? = null
    var homeId: Long = 0
    var timeout: Long = 0
}

class PauseStateData(val data: Any?)
