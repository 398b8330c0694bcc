/*
 * Passes each emitted list of audio floats, as received, to the view model's
 * updateRealTimeAudioData.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for real-time audio data flow.
 */
internal class RealTimeAudioCollector(private val viewModel: MusicPlayerViewModel) : FlowCollector<List<Float>> {
    override suspend fun emit(value: List<Float>) {
        viewModel.updateRealTimeAudioData(value)
    }
}
