/*
 * Reports each non-null current song from the view model as user activity.
 */
package dk.bravotix.theoutskirtsplayer

class CurrentSongSync(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) {
    suspend fun run() {
        viewModel.currentSong.collect(ActivityInteractionCollector(activity))
    }
}
