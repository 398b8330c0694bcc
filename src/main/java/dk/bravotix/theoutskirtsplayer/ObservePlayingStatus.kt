/*
 * Feeds each isPlaying value into PlayingStatusCollector while the flow is collected.
 */
package dk.bravotix.theoutskirtsplayer

internal suspend fun observePlayingStatus(activity: MainActivity, viewModel: MusicPlayerViewModel) {
    viewModel.isPlaying.collect(PlayingStatusCollector(viewModel, activity))
}
