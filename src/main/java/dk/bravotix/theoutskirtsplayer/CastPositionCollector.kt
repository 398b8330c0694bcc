package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for opdatering af Cast position
 */
class CastPositionCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Long> {

    override suspend fun emit(position: Long) {
        // Positions are ignored while disconnected, so they cannot overwrite the local player's
        // position.
        if (viewModel._isCastConnected.value) {
            viewModel._currentPosition.value = position

            // Opdater nuværende lyrik hvis lyrik vises
            if (viewModel._showLyrics.value) {
                viewModel.updateCurrentLyric(position)
            }
        }
    }
}
