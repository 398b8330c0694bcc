package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

/**
 * Sends the rating and the comment as separate calls, then shows one combined result. A null
 * rating or comment is skipped, not sent.
 */
suspend fun submitFeedback(
    telemetryManager: TelemetryManager,
    currentSong: Song,
    rating: Float?,
    comment: String?,
    isPrivate: Boolean?,
    viewModel: MusicPlayerViewModel,
    feedbackSongDetailsData: MutableState<JSONObject?>,
    feedbackDialogSong: MutableState<Song?>
) {
    // Submit rating if provided
    val ratingSuccess = if (rating != null) {
        telemetryManager.rateSong(
            currentSong.name,
            currentSong.url,
            rating,
            telemetryManager.extractFolderFromUrl(currentSong.url)
        )
    } else {
        // A skipped rating counts as success, so a comment-only submission can still succeed.
        true
    }

    // Submit comment if provided
    val commentSuccess = if (comment != null) {
        telemetryManager.commentOnSong(
            currentSong.name,
            currentSong.url,
            comment,
            telemetryManager.extractFolderFromUrl(currentSong.url),
            isPrivate ?: false
        )
    } else {
        true
    }

    // Update activity and show result
    telemetryManager.updateActivity("browsing")

    // Both parts must succeed. If the rating is stored but the comment fails, the error path still
    // runs.
    if (ratingSuccess && commentSuccess) {
        viewModel.showMessage(StringManager.getString("feedback_submitted"))

        // Refresh song details
        // Details are refreshed before the null check below, so after a comment the dialog stays
        // open with the new comment shown.
        feedbackSongDetailsData.value = telemetryManager.getSongDetails(currentSong.url)

        // Only reset dialog and close details if no comment was submitted
        if(comment == null) {
            feedbackDialogSong.value = null
            feedbackSongDetailsData.value = null
        }
    } else {
        // Clears the dialog even if one of the two calls already succeeded.
        viewModel.showMessage(StringManager.getString("error_submitting_feedback"))
        // Reset dialog state on error
        feedbackDialogSong.value = null
        feedbackSongDetailsData.value = null
    }
}
