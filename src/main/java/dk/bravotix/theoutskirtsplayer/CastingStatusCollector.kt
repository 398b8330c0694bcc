/*
 * Reports casting to the activity tracker: each true value from a Boolean flow snapshots the view
 * model's current song and the music service's position, duration and cast device name, then
 * passes them to setCastingStatus. False values are ignored.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class CastingStatusCollector(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // When casting starts, send CastingStatus with current song and timing
            val currentSong = viewModel.currentSong.value
            val service = activity.musicService
            // Dividing by 1000 truncates to whole seconds, so 95400 gives 95. Without a service,
            // both timings stay null.
            val playTimeSeconds = if (service != null) {
                (service.currentPosition / 1000).toInt()
            } else null
            val songLengthSeconds = if (service != null) {
                (service.currentDuration / 1000).toInt()
            } else null
            val chromecastDeviceName = service?.connectedCastDeviceName

            activity.activityTracker.setCastingStatus(
                songName = currentSong?.name,
                songUrl = currentSong?.url,
                positionSeconds = playTimeSeconds,
                durationSeconds = songLengthSeconds,
                castDevice = chromecastDeviceName
            )
        }
    }
}
