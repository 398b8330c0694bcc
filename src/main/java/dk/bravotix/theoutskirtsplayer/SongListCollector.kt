package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

class SongListCollector(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        // isPlaying is only read when the list changes, so starting or stopping playback alone
        // never triggers this.
        if (value.isNotEmpty() && !viewModel.isPlaying.value) {
            // Hvis vi har sange men ikke spiller, sæt status til Browsing
            activity.activityTracker.setBrowsingStatus()
        }
    }
}
