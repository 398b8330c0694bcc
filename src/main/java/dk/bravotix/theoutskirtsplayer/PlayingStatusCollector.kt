/*
 * Turns playing state into tracker reports: a true value sends setPlayingStatus and a false value
 * sends setPausedStatus. Both carry the current song's name and url, the service's position and
 * duration in whole seconds, and the cast device name. Each value is read at emit time, so the
 * report reflects the moment the flow changes.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class PlayingStatusCollector(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // When playing resumes, send PlayingStatus with current song and timing
            val currentSong = viewModel.currentSong.value
            val service = activity.musicService
            // Integer division truncates, so 61999 gives 61. With no service, both timings and the
            // device name are null, not zero.
            val playTimeSeconds = if (service != null) {
                (service.currentPosition / 1000).toInt()
            } else null
            val songLengthSeconds = if (service != null) {
                (service.currentDuration / 1000).toInt()
            } else null
            val chromecastDeviceName = service?.connectedCastDeviceName

            activity.activityTracker.setPlayingStatus(
                songName = currentSong?.name,
                songUrl = currentSong?.url,
                positionSeconds = playTimeSeconds,
                durationSeconds = songLengthSeconds,
                castDevice = chromecastDeviceName
            )
        } else {
            // When playing pauses, send PausedStatus with current song and timing
            val currentSong = viewModel.currentSong.value
            val service = activity.musicService
            // The snapshot here matches the playing branch; only the tracker method called
            // differs.
            val playTimeSeconds = if (service != null) {
                (service.currentPosition / 1000).toInt()
            } else null
            val songLengthSeconds = if (service != null) {
                (service.currentDuration / 1000).toInt()
            } else null
            val chromecastDeviceName = service?.connectedCastDeviceName

            activity.activityTracker.setPausedStatus(
                songName = currentSong?.name,
                songUrl = currentSong?.url,
                positionSeconds = playTimeSeconds,
                durationSeconds = songLengthSeconds,
                castDevice = chromecastDeviceName
            )
        }
    }
}
