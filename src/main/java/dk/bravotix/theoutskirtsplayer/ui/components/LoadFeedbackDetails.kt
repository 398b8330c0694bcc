/*
 * Click handler that fetches one song's telemetry details in a coroutine, then publishes the
 * result and the song through two shared states that a feedback dialog reads.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class LoadFeedbackDetails (
    private val scope: CoroutineScope,
    private val telemetryManager: TelemetryManager,
    private val song: Song,
    private val feedbackSongDetailsData: MutableState<JSONObject?>,
    private val feedbackDialogSong: MutableState<Song?>
) :
    () -> Unit{
        override operator fun invoke() {
        // Load song details before showing dialog
        scope.launch {
            val details = telemetryManager.getSongDetails(song.url)
            feedbackSongDetailsData.value = details
            // The song is stored last, so an observer that reacts to a non-null dialog song finds
            // the details already set.
            feedbackDialogSong.value = song
        }
    }
}
