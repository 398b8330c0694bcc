package dk.bravotix.theoutskirtsplayer.ui.components

/**
 * One comment on a song. deviceId identifies the author's own comments; deviceAlias is null when
 * none was given.
 */
data class SongComment(
    val commentId: Long,
    val commentText: String,
    val deviceAlias: String?,
    val commentedAt: String,
    val deviceIdShort: String,
    val deviceId: String,
    val isPrivate: Boolean
)
