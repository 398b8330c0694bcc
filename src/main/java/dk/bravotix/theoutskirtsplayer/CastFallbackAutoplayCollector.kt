/*
 * Handles a request to play the next song while Cast is connected. It first resets the request
 * flag through the Cast manager, which is skipped if that manager is null. It then calls
 * playNextSong if autoplay is on, or sets playing to false if not.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for fallback autoplay requests
 */
class CastFallbackAutoplayCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(fallbackNextSongRequested: Boolean) {
        // A false value, or one arriving while Cast is disconnected, does nothing and leaves the
        // flag as it is.
        if (fallbackNextSongRequested && viewModel._isCastConnected.value) {
            android.util.Log.d("MusicPlayerViewModel", "Fallback autoplay: næste sang requested på Cast")
            // Nulstil fallback flag
            viewModel.castManager?.resetFallbackNextSongRequestFlag()

            // Hvis autoplay er aktiveret, spil næste sang via fallback
            if (viewModel._isAutoPlayEnabled.value) {
                android.util.Log.d("MusicPlayerViewModel", "Autoplay aktiveret - starter næste sang via fallback")
                viewModel.playNextSong()
            } else {
                android.util.Log.d("MusicPlayerViewModel", "Autoplay deaktiveret - stopper fallback autoplay")
                viewModel._isPlaying.value = false
            }
        }
    }
}
