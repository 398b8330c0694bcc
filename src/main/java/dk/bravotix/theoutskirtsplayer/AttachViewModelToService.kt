/*
 * Links the view model to the activity's music service, doing nothing while no service is bound,
 * then may log a diagnostic.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType

fun attachViewModelToService(activity: MainActivity, viewModel: MusicPlayerViewModel) {
    // Link ViewModel to service
    activity.musicService?.setViewModel(viewModel)

    // Only logs, and only when a song is loaded and the waveform scrubber is selected.
    if (viewModel.currentSong.value != null && viewModel.scrubberType.value == ScrubberType.WAVEFORM) {
        Log.d("MainActivity", "Tjekker for waveform data efter service forbindelse")
    }
}
