/*
 * A click handler that removes the song from favourites, then has the view model clean up missing
 * favourites.
 */
package dk.bravotix.theoutskirtsplayer

class RemoveFavoriteClick(private val viewModel: MusicPlayerViewModel, private val song: Song) : () -> Unit {
    override fun invoke() {
        viewModel.removeFavorite(song)
        viewModel.cleanupMissingFavorites()
    }
}
