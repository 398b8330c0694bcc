package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for Cast playlist ended status
 */
class CastPlaylistEndedCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(playlistEnded: Boolean) {
        if (playlistEnded && viewModel._isCastConnected.value) {
            android.util.Log.d("MusicPlayerViewModel", "Cast playlist ended - hele playlisten er færdig")
            // Stop afspilning når hele playlisten er færdig
            viewModel.recordCastPlayStop()
            viewModel._isPlaying.value = false
            // Clearing the flag after handling lets a later playlist end be reported as a new true
            // value.
            viewModel.castManager?.resetMediaEndedFlag()
        }
    }
    }
