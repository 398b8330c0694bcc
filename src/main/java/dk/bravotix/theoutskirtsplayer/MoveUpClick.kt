/*
 * A click handler that moves the item at its fixed index up through the caller's callback, then
 * reloads the local favourite flag from the view model.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState

class MoveUpClick(
    private val onMoveUp: (Int) -> Unit,
    private val index: Int,
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
    private val isFavorite: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onMoveUp(index)
        isFavorite.value = viewModel.isFavorite(song)
    }
}
