// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): a switch read from a device's data points.
package com.thingclips.smart.dp.parser.api

interface ISwitch {
    fun getSwitchType(): Int

    fun getSwitchDpIds(): List<String>

    /**
     * 1 while the switch is on, else 2.
     */
    fun getSwitchStatus(): Int

    fun getValue(dpId: String): Boolean

    /**
     * The JSON data points that set the switch to obj.
     */
    fun getCommands(obj: Any): String
}
