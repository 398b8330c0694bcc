package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState

class FavoriteToggleFromMenuClick(
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
    private val isFavorite: MutableState<Boolean>
) : () -> Unit {
    /**
     * Flips the local flag instead of rereading it, so it matches the view model only while
     * toggleFavorite inverts.
     */
    override fun invoke() {
        viewModel.toggleFavorite(song)
        isFavorite.value = !isFavorite.value
    }
}
