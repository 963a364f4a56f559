// Stand-in for the com.thingclips home SDK (see ThingHomeSdk.kt): the BLE scan's types; the host side puts a
// ScanDeviceBean in ThingHomeSdk.devicesInRange to bring a device in range.
package com.thingclips.smart.android.ble.api

enum class ScanType { SINGLE }

enum class BleConfigType(val type: String) { CONFIG_TYPE_WIFI("config_type_wifi") }

fun interface BleScanResponse {
    fun onResult(bean: ScanDeviceBean)
}

class ScanDeviceBean(
    var uuid: String,
    var deviceType: Int = 0,
    var address: String? = null,
    var mac: String? = null,
    var configType: String = BleConfigType.CONFIG_TYPE_WIFI.type
)
