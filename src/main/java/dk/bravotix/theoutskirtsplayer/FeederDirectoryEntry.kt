package dk.bravotix.theoutskirtsplayer

/**
 * Directory entry for feeder view
 */
class FeederDirectoryEntry(
    name: String,
    path: String,
    val url: String
) : FeederEntry(name, path)
