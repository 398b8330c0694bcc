package dk.bravotix.theoutskirtsplayer

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for visualizer setting changes that updates the audio analyzer state.
 */
internal class VisualizerCollector(private val service: MusicPlayerService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Log.d("MusicPlayerService", "Visualizer setting ændret: $value")
        // The emitted value is not passed on; every emission recomputes the analyzer state.
        service.updateAudioAnalyzerState()
    }
}
