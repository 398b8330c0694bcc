/*
 * Holds the app's version string, release status and build number.
 */
package dk.bravotix.theoutskirtsplayer

object VersionInfo {
    const val VERSION = "0.0.1"
    const val STATUS = "alpha"
    const val BUILD = 3
}
