package dk.bravotix.theoutskirtsplayer

/**
 * An entry of the feeder folder browser: a directory or an MP3.
 */
sealed class FeederEntry(
    val name: String,
    val path: String
)
