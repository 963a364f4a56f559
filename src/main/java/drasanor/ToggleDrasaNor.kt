package drasanor

import dpparser.DeviceDpParser
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Switch whose commands ignore the given value: each call flips the
 * parser's shared toggle state and sends the new state to every data point.
 */
class ToggleDrasaNor(
    @JvmField val parser: DeviceDpParser,
    dpMap: LinkedHashMap<String, Any?>,
) : BaseDrasaNor(dpMap, -2) {

    override fun getCommands(obj: Any): String {
        // obj is ignored; the flag lives on the parser, so switches sharing it flip each other's
        // next value.
        parser.toggled = !parser.toggled
        val value = parser.toggled
        val json = JSONObject()
        for (dpId in getSwitchDpIds()) {
            json.put(dpId, value)
        }
        return json.toString()
    }
}
