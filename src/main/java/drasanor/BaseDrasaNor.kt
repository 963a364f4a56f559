/*
 * Models a switch made of data points. It keeps the data-point ids in map insertion order, decides
 * the on state once from the map values, and turns a Boolean into a JSON command that sets every
 * data point to that value. The switch type is fixed at construction, and ToggleDrasaNor overrides
 * only the command building.
 */
package drasanor

import com.thingclips.smart.dp.parser.api.ISwitch
import org.json.JSONObject
import java.util.Collections
import java.util.LinkedHashMap

abstract class BaseDrasaNor(
    @JvmField val dpMap: LinkedHashMap<String, Any?>,
    @JvmField val switchType: Int,
) : ISwitch {
    /**
     * A snapshot of the keys taken at construction. Later changes to dpMap do not show in this
     * list, while getValue and the default getCommands still read the live map.
     */
    @JvmField val dpIds: List<String> = Collections.unmodifiableList(dpMap.keys.toList())
    @JvmField var switchOn: Boolean = false

    /**
     * switchOn becomes true if any value is a Boolean true, and non-Boolean values are ignored.
     * For example, {"1": true, "2": "x"} gives on, while {"1": false} or an empty map gives off.
     * The state is computed only here, not on later reads.
     */
    init {
        for ((_, value) in dpMap) {
            if (value is Boolean && value) switchOn = true
        }
    }

    final override fun getSwitchType(): Int = switchType

    final override fun getSwitchDpIds(): List<String> = dpIds

    // 1 while any data point is on, else 2
    final override fun getSwitchStatus(): Int = if (switchOn) 1 else 2

    /**
     * Missing ids and non-Boolean values both read as false.
     */
    final override fun getValue(dpId: String): Boolean {
        val value = dpMap[dpId]
        return if (value is Boolean) value else false
    }

    override fun getCommands(obj: Any): String {
        // A non-Boolean argument yields an empty string and no command. A Boolean sets every data
        // point to it: true over ids "1" and "2" produces an object that maps both to true.
        if (obj !is Boolean) return ""
        val json = JSONObject()
        for (id in dpMap.keys) {
            json.put(id, obj)
        }
        return json.toString()
    }
}
