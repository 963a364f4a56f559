// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): the user calls' callbacks.
package com.thingclips.smart.android.user.api

import com.thingclips.smart.android.user.bean.User

interface IRegisterCallback {
    fun onSuccess(user: User?)

    fun onError(code: String?, error: String?)
}

interface IUidLoginCallback {
    fun onSuccess(user: User, gid: Long)

    fun onError(code: String?, error: String?)
}

interface ILogoutCallback {
    fun onSuccess()

    fun onError(code: String?, error: String?)
}
