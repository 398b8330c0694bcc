/*
 * Immutable record of one notification: its type tells what happened, and the song, device and
 * comment fields default to null.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

data class Notification(
    val id: Long,
    val type: NotificationType,
    val title: String,
    val message: String,
    val songId: Int? = null,
    val songName: String? = null,
    val fromDevice: String? = null,
    val timestamp: Long,
    val isRead: Boolean = false,
    val commentId: Long? = null,
    val originalComment: String? = null
)
