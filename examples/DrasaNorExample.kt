/*
 * Prints what a DefaultDrasaNor reports for a mixed data point map with level 1 and the commands
 * it builds. Then prints what two ToggleDrasaNor switches that share one DeviceDpParser answer
 * when commanded in turn.
 */
import dpparser.DeviceDpParser
import drasanor.DefaultDrasaNor
import drasanor.ToggleDrasaNor
import org.junit.Test

/**
 * Builds switches from a device's data points and prints what they report and the commands they send.
 * Run: mvn -q test -Dtest=DrasaNorExample
 */
class DrasaNorExample {
    @Test
    fun run() {
        val switch = DefaultDrasaNor(linkedMapOf("1" to true, "2" to false, "9" to 30), 1)
        println("default: status ${switch.getSwitchStatus()}, dps ${switch.getSwitchDpIds()}, values ${switch.getSwitchDpIds().map(switch::getValue)}")
        println("  on -> ${switch.getCommands(true)}, off -> ${switch.getCommands(false)}, 30 -> '${switch.getCommands(30)}'")

        val parser = DeviceDpParser()
        // Lamp and fan get the same parser, so both switches share its toggled flag and the order
        // of their getCommands calls matters.
        val lamp = ToggleDrasaNor(parser, linkedMapOf("1" to false))
        val fan = ToggleDrasaNor(parser, linkedMapOf("2" to false, "3" to false))
        println("toggles: lamp status ${lamp.getSwitchStatus()} type ${lamp.getSwitchType()}, fan dps ${fan.getSwitchDpIds()}")
        println("  lamp -> ${lamp.getCommands(false)}, fan -> ${fan.getCommands(true)}, lamp -> ${lamp.getCommands(true)}")
    }
}
