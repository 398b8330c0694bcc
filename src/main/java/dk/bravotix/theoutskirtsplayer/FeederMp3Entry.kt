package dk.bravotix.theoutskirtsplayer

/**
 * MP3 file entry for feeder view
 */
class FeederMp3Entry(
    name: String,
    path: String,
    val url: String,
    val lastModified: Long,
    val size: Long,
    val isNew: Boolean = false
) : FeederEntry(name, path)
