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
internal class ToggleFavorite (
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
    private val isFavorite: MutableState<Boolean>,
) :
    () -> Unit {
    override operator fun invoke() {
        viewModel.toggleFavorite(song)
        // The local flag is flipped rather than re-read from the view model, so it must start out
        // matching the song's stored favorite status.
        isFavorite.value = !isFavorite.value
    }
}
