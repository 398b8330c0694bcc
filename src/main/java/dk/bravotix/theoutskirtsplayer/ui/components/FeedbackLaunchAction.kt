/*
 * Serves as a click callback: each call builds a loader for this one song and launches it in the
 * given coroutine scope. It returns at once and does not wait for the details fetch. The loader
 * fills the two shared states.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class FeedbackLaunchAction(
    private val scope: CoroutineScope,
    private val telemetryManager: TelemetryManager,
    private val song: Song,
    private val feedbackSongDetailsData: MutableState<JSONObject?>,
    private val feedbackDialogSong: MutableState<Song?>,
) : () -> Unit {
    override fun invoke() {
        // A new loader is made on every click, so repeated clicks each launch their own fetch.
        // Whichever fetch finishes last leaves its result in the states.
        val songDetailsLoader = FeedbackSongDetailsLoader(
            telemetryManager = telemetryManager,
            song = song,
            feedbackSongDetailsData = feedbackSongDetailsData,
            feedbackDialogSong = feedbackDialogSong,
        )
        scope.launch {
            songDetailsLoader.load()
        }
    }
}
