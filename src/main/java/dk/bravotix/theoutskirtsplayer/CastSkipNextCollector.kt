package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for skip next requests
 */
class CastSkipNextCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(skipRequested: Boolean) {
        if (skipRequested && viewModel._isCastConnected.value) {
            // Only the UI is synchronized here. The flag is reset first so that a later skip
            // request shows up again.
            android.util.Log.d("MusicPlayerViewModel", "Skip next requested på Cast - synkroniserer UI")
            // Nulstil skip flag
            viewModel.castManager?.resetSkipNextRequestFlag()
            // Synkroniser UI med næste sang i playlisten
            viewModel.synchronizeUIWithCastPlaylist()
        }
    }
}
