/*
 * Receives BLE scan results, records each device's uuid on the plugin as the pairing id and, for
 * Wi-Fi configuration devices when a current home is set, requests an activator token for that
 * home. A token failure is reported back through the Flutter method channel result as "Error" with
 * the SDK's message and code.
 */
package rallalia.scan

import android.util.Log
import com.rallalia.rallalia_plug_sdk.RallaliaPlugSdkPlugin
import com.thingclips.smart.android.ble.api.BleConfigType
import com.thingclips.smart.android.ble.api.BleScanResponse
import com.thingclips.smart.android.ble.api.ScanDeviceBean
import com.thingclips.smart.home.sdk.ThingHomeSdk
import com.thingclips.smart.sdk.api.IThingActivatorGetToken
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * BLE 扫描结果回调信息通道
 * */
class ScanResultHandler(
    val plugin: RallaliaPlugSdkPlugin,
    val resultRef: Ref.ObjectRef<List<Map<String, String?>>>,
    val sessionRef: Ref.ObjectRef<*>,
    val channelResult: MethodChannel.Result
) : BleScanResponse {

    override fun onResult(bean: ScanDeviceBean) {

        Log.i("voltora plugs", "scanDualBleDevice: beanType=${bean.configType},uuid=${bean.uuid}")

        // Overwritten on every result, so the most recently scanned device becomes the pairing
        // target.
        plugin.pairingId = bean.uuid

        //Wifi 模式 + homeId -> 获取配网 token
        if (bean.configType == BleConfigType.CONFIG_TYPE_WIFI.type && plugin.currentHomeId != null) {

            /**
             * get activator token
             * */
            val homeId = plugin.currentHomeId!!

            ThingHomeSdk.getActivatorInstance().getActivatorToken(homeId, object : IThingActivatorGetToken {
                override fun onSuccess(token: String?) {
                }
                // The error goes out through channelResult, the Flutter result handed to this
                // handler.
                override fun onFailure(errorCode: String?, errorMsg: String?) {
                    channelResult.error("Error", errorMsg, errorCode)
                }
            })

        }
    }
}
