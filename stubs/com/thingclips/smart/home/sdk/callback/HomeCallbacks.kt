// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): the home calls' callbacks.
package com.thingclips.smart.home.sdk.callback

import com.thingclips.smart.home.sdk.bean.HomeBean

interface IThingGetHomeListCallback {
    fun onSuccess(homeList: List<HomeBean>?)

    fun onError(errorCode: String?, error: String?)
}

interface IThingHomeResultCallback {
    fun onSuccess(homeBean: HomeBean?)

    fun onError(errorCode: String?, errorMsg: String?)
}
