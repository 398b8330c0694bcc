package dk.bravotix.theoutskirtsplayer.utils

/**
 * One APK build offered by the update server; lastModified and size as the server sends them.
 */
data class BuildInfo(
    val build: Int,
    val name: String,
    val url: String,
    val lastModified: Long,
    val size: Long,
    val isCurrent: Boolean,
    val isLatest: Boolean,
    val folder: String
)
