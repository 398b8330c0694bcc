/*
 * Handles a tap on a row's move-down arrow by asking the caller to move the song at its index,
 * then refreshing its favorite flag.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState

internal class MoveDownClick(
    private val onMoveDown: (Int) -> Unit,
    private val index: Int,
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
    private val isFavorite: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        onMoveDown(index)
        // Read after onMoveDown returns, so the row shows the view model's favorite state as it
        // stands after the move.
        isFavorite.value = viewModel.isFavorite(song)
    }
}
