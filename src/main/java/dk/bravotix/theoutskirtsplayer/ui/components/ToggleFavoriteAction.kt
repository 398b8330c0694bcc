package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song

/**
 * Function that toggles the favorite status of the track.
 *
 * This function calls the viewModel.toggleFavorite method and updates the local
 * isFavorite state variable.
 */
internal class ToggleFavoriteAction(
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
    private val isFavorite: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(song)
        // The local flag is inverted after the view model call, not reread from it, so both must
        // start in agreement.
        isFavorite.value = !isFavorite.value
    }
}
