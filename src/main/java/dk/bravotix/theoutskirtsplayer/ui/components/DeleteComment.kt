/*
 * Deletes a comment through the telemetry manager and shows a toast for the outcome. On success it
 * also reloads the details of the song open in the feedback dialog, so the dialog's comment list
 * updates.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

suspend fun deleteComment(
    telemetryManager: TelemetryManager,
    commentId: Long,
    context: Context,
    feedbackDialogSong: MutableState<Song?>,
    feedbackSongDetailsData: MutableState<JSONObject?>
) {
    val success = telemetryManager.deleteComment(commentId)
    if(!success) {
        Toast.makeText(context, StringManager.getString("error_deleting_comment"), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, StringManager.getString("comment_deleted"), Toast.LENGTH_SHORT).show()
        // The reload only happens when a song is open in the dialog; otherwise the stored details
        // stay as they were.
        feedbackDialogSong.value?.let {
            val songDetail = telemetryManager.getSongDetails(it.url)
            feedbackSongDetailsData.value = songDetail
        }
    }
}
