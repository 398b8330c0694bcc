package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for placeholder play requests
 */
class CastPlaceholderPlayCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    /**
     * Play was pressed while Cast shows the placeholder. With no current song, the first song is
     * selected; with one, play/pause toggles. An empty list with no song does nothing beyond
     * clearing the flag.
     */
    override suspend fun emit(placeholderPlayRequested: Boolean) {
        if (placeholderPlayRequested && viewModel._isCastConnected.value) {
            android.util.Log.d("MusicPlayerViewModel", "Placeholder play requested på Cast - starter første sang")
            // Nulstil play flag
            viewModel.castManager?.resetPlaceholderPlayRequestFlag()

            // Hvis ingen sang er valgt, vælg den første sang
            if (viewModel._currentSong.value == null && viewModel.songs.value.isNotEmpty()) {
                val firstSong = viewModel.songs.value.first()
                android.util.Log.d("MusicPlayerViewModel", "Ingen sang valgt - starter første sang: ${firstSong.name}")
                viewModel.setCurrentSong(firstSong)
            } else if (viewModel._currentSong.value != null) {
                // Brug normal play/pause logik hvis sang er valgt
                viewModel.togglePlayPause()
            }
        }
    }
}
