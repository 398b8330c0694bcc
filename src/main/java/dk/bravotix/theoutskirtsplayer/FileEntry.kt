package dk.bravotix.theoutskirtsplayer

/**
 * A link in the legacy file browser's HTML index; url is the href, relative to the listed folder.
 */
sealed class FileEntry(
    val name: String,
    val url: String
)
