/*
 * Marks the tracker as browsing whenever songs arrive non-empty while playback is stopped.
 */
package dk.bravotix.theoutskirtsplayer

class SongsBrowsingSync(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) {
    suspend fun run() {
        viewModel.songs.collect(SongListCollector(viewModel, activity))
    }
}
