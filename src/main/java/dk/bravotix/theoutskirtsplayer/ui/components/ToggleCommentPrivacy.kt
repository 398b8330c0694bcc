/*
 * Sets a comment's privacy flag through the telemetry manager and, only if that succeeds, reloads
 * the dialog song's details so the change shows.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

suspend fun toggleCommentPrivacy(
    telemetryManager: TelemetryManager,
    commentId: Long,
    isPrivate: Boolean,
    feedbackDialogSong: MutableState<Song?>,
    feedbackSongDetailsData: MutableState<JSONObject?>
) {
    val success = telemetryManager.toggleCommentPrivacy(commentId, isPrivate)
    // A failed call gives no message and leaves the stored details unchanged.
    if(success) {
        feedbackDialogSong.value?.let {
            feedbackSongDetailsData.value = telemetryManager.getSongDetails(it.url)
        }
    }
}
