/*
 * Keeps the service's active song list following the view model's sorted songs.
 */
package dk.bravotix.theoutskirtsplayer

class SortedSongsSync(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) {
    suspend fun run() {
        viewModel.sortedSongs.collect(SortedSongsCollector(activity))
    }
}
