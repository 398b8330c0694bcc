package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for skip previous requests
 */
class CastSkipPreviousCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(skipRequested: Boolean) {
        if (skipRequested && viewModel._isCastConnected.value) {
            // Only the UI is synchronized here. The flag is reset first so that a later skip
            // request shows up again.
            android.util.Log.d("MusicPlayerViewModel", "Skip previous requested på Cast - synkroniserer UI")
            // Nulstil skip flag
            viewModel.castManager?.resetSkipPreviousRequestFlag()
            // Synkroniser UI med forrige sang i playlisten
            viewModel.synchronizeUIWithCastPlaylist()
        }
    }
}
