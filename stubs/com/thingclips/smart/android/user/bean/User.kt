// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): a user of the in-memory cloud and the homes it owns.
package com.thingclips.smart.android.user.bean

class User(val uid: String, internal val password: String?) {
    internal val homeIds = mutableListOf<Long>()
}
