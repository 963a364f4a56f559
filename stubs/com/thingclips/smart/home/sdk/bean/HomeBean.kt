// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): a home with its devices.
package com.thingclips.smart.home.sdk.bean

import com.thingclips.smart.sdk.bean.DeviceBean

class HomeBean(var homeId: Long, var name: String?, var geoName: String?, var lat: Double, var lon: Double) {
    var deviceList: MutableList<DeviceBean> = ArrayList()
}
