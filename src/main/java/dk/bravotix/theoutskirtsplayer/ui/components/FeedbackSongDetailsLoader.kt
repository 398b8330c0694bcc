/*
 * Looks up details for one song by its URL through the telemetry manager. It then publishes the
 * result and the song into two shared Compose states.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

internal class FeedbackSongDetailsLoader(
    private val telemetryManager: TelemetryManager,
    private val song: Song,
    private val feedbackSongDetailsData: MutableState<JSONObject?>,
    private val feedbackDialogSong: MutableState<Song?>,
) {
    // Fetches the song details first, then opens the feedback dialog for the song.
    suspend fun load() {
        val songDetails = telemetryManager.getSongDetails(song.url)
        // The details are written before the song. Anything reacting to the song state therefore
        // already finds the matching details in place.
        feedbackSongDetailsData.value = songDetails
        feedbackDialogSong.value = song
    }
}
