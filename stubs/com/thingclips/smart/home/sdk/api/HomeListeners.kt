// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): listeners of one home's events.
package com.thingclips.smart.home.sdk.api

interface IThingHomeStatusListener {
    fun onDeviceAdded(devId: String)

    fun onDeviceRemoved(devId: String)

    fun onGroupAdded(groupId: Long)

    fun onGroupRemoved(groupId: Long)

    fun onMeshAdded(meshId: String?)
}

interface IThingHomeDeviceStatusListener {
    fun onDeviceDpUpdate(devId: String, dpStr: String)

    fun onDeviceStatusChanged(devId: String, status: Boolean)

    fun onDeviceInfoUpdate(devId: String)
}
