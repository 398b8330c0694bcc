/*
 * Click callback that removes one song from favorites and then runs the view model's
 * missing-favorites cleanup, in that order.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song

internal class RemoveFavoriteAction(
    private val viewModel: MusicPlayerViewModel,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeFavorite(song)
        viewModel.cleanupMissingFavorites()
    }
}
