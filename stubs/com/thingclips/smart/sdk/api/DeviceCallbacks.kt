// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): the device and activator calls' callbacks.
package com.thingclips.smart.sdk.api

import com.thingclips.smart.sdk.bean.DeviceBean
import com.thingclips.smart.sdk.bean.PauseStateData

interface IResultCallback {
    fun onSuccess()

    fun onError(code: String?, error: String?)
}

interface IDevListener {
    fun onDpUpdate(devId: String?, dpStr: String?)

    fun onRemoved(devId: String?)

    fun onStatusChanged(devId: String?, online: Boolean)

    fun onNetworkStatusChanged(devId: String?, status: Boolean)

    fun onDevInfoUpdate(devId: String?)
}

interface IThingActivatorGetToken {
    fun onSuccess(token: String?)

    fun onFailure(code: String?, msg: String?)
}

interface IExtMultiModeActivatorListener {
    fun onSuccess(bean: DeviceBean?)

    fun onFailure(code: Int, msg: String?, handle: Any?)

    fun onActivatorStatePauseCallback(stateData: PauseStateData?)
}
