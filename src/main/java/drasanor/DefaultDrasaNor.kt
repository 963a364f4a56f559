package drasanor

import java.util.LinkedHashMap

/**
 * Switch that commands all of its data points together with the given value.
 */
class DefaultDrasaNor(
    dpMap: LinkedHashMap<String, Any?>,
    switchType: Int,
) : BaseDrasaNor(dpMap, switchType)
