/*
 * One mutable toggled flag that every switch built on this parser shares.
 */
package dpparser

/**
 * A device's data point parser; the switches built on it share its toggle state.
 */
class DeviceDpParser {
    @JvmField var toggled: Boolean = false
}
