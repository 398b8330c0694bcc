/*
 * On every Cast connection change in the service, logs the new value and recomputes the audio
 * analyzer state. The Boolean itself is used only for the log.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for cast connection changes.
 */
internal class ServiceCastConnectionCollector(private val service: MusicPlayerService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Log.d("MusicPlayerService", "Cast connection ændret: $value")
        // Same call as the visualizer collector, so either change refreshes the analyzer state.
        service.updateAudioAnalyzerState()
    }
}
