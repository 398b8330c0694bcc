/*
 * Click callback that moves the song at its index down through the supplied handler. It then
 * refreshes the favorite flag from the view model.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song

internal class MoveDownAction(
    private val onMoveDown: (Int) -> Unit,
    private val index: Int,
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
    private val isFavorite: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onMoveDown(index)
        // The flag is read after the handler runs, so it reflects the view model's state after the
        // move.
        isFavorite.value = viewModel.isFavorite(song)
    }
}
