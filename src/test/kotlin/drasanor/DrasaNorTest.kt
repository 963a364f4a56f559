/*
 * Checks DefaultDrasaNor's status, data point order and command text, including a map without
 * Booleans and an empty map. Also checks the commands of two ToggleDrasaNor switches that share a
 * DeviceDpParser.
 */
package drasanor

import dpparser.DeviceDpParser
import org.junit.Assert.assertEquals
import org.junit.Test

class DrasaNorTest {
    @Test
    fun defaultSwitchReportsItsDataPointsAndCommandsThemAll() {
        val switch = DefaultDrasaNor(linkedMapOf("2" to false, "1" to true, "9" to 30), 5)
        assertEquals(1, switch.getSwitchStatus())
        assertEquals(listOf("2", "1", "9"), switch.getSwitchDpIds())
        // The Int 30 under "9" reads as false, beside the two Boolean values.
        assertEquals(listOf(false, true, false), switch.getSwitchDpIds().map(switch::getValue))
        assertEquals("""{"2":false,"1":false,"9":false}""", switch.getCommands(false))
        // Commanding with the Int 1 instead of a Boolean yields an empty string.
        assertEquals("", switch.getCommands(1))
    }

    @Test
    fun switchWithoutDataPointsIsOffAndCommandsNone() {
        val switch = DefaultDrasaNor(linkedMapOf("1" to "on"), 5)
        assertEquals(2, switch.getSwitchStatus())
        assertEquals("{}", DefaultDrasaNor(linkedMapOf(), 5).getCommands(true))
    }

    @Test
    fun togglesSharingAParserFlipItsStateOnEachCommand() {
        val parser = DeviceDpParser()
        val lamp = ToggleDrasaNor(parser, linkedMapOf("1" to true))
        val fan = ToggleDrasaNor(parser, linkedMapOf("2" to false, "3" to false))
        assertEquals(-2, lamp.getSwitchType())
        // Each command flips the shared state, so the values sent go true, false, true whatever
        // was asked.
        assertEquals("""{"1":true}""", lamp.getCommands(false))
        assertEquals("""{"2":false,"3":false}""", fan.getCommands(true))
        assertEquals("""{"1":true}""", lamp.getCommands("anything"))
    }
}
