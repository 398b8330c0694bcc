/*
 * Reloads the telemetry details of the song held in the feedback dialog state into the shared
 * details state, and does nothing when no song is held.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

suspend fun refreshSongDetails(
    telemetryManager: TelemetryManager,
    feedbackDialogSong: MutableState<Song?>,
    feedbackSongDetailsData: MutableState<JSONObject?>
) {
    feedbackDialogSong.value?.let {
        feedbackSongDetailsData.value = telemetryManager.getSongDetails(it.url)
    }
}
