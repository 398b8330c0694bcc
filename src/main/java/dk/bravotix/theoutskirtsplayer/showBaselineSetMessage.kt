/*
 * Reports through the view model how many songs the new notification baseline holds.
 */
package dk.bravotix.theoutskirtsplayer

fun showBaselineSetMessage(viewModel: MusicPlayerViewModel, songs: List<Song>) {
    viewModel.showMessage("Notification baseline set with ${songs.size} current songs")
}
