/*
 * Replaces a comment's text through the telemetry manager and shows a toast for failure or
 * success. After a success it reloads the feedback dialog song's details so the edited text
 * appears there.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

suspend fun updateComment(
    telemetryManager: TelemetryManager,
    commentId: Long,
    newCommentText: String,
    context: Context,
    feedbackDialogSong: MutableState<Song?>,
    feedbackSongDetailsData: MutableState<JSONObject?>
) {
    val success = telemetryManager.editComment(commentId, newCommentText)
    // On failure only the error toast is shown, and the held details keep the old text.
    if(!success) {
        Toast.makeText(context, StringManager.getString("error_updating_comment"), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, StringManager.getString("comment_updated"), Toast.LENGTH_SHORT).show()
        // When no song is open in the dialog, the reload is skipped.
        feedbackDialogSong.value?.let {
            feedbackSongDetailsData.value = telemetryManager.getSongDetails(it.url)
        }
    }
}
