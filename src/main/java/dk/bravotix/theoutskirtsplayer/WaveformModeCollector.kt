package dk.bravotix.theoutskirtsplayer

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class WaveformModeCollector(private val model: MusicPlayerViewModel) : FlowCollector<WaveformGenerationMode> {
	override suspend fun emit(currentMode: WaveformGenerationMode) {
		// Only an active job still flagged as generating is cancelled; a mode change while idle
		// keeps existing waveform data.
		if (
			model.waveformJob?.isActive  == true &&
			
			model._isGeneratingWaveform.value ==true) {
			Log.d("MusicPlayerViewModel", "Waveform generation mode ændret til ${currentMode.name} - afbryder nuværende generation")
			model.waveformJob?.cancel()
          // Cancel current job
			try {
				// delay is cancellable; its exception is caught here, so the reset below still
				// runs.
				kotlinx.coroutines.delay(100) // Short delay after cancelling
			} catch (e: Exception) {
				Log.e("MusicPlayerViewModel", "Fejl ved delay efter waveform afbrydelse", e)
			}
			model._waveformData.value =null // Reset waveform data
			model._isGeneratingWaveform.value = false // Reset generation state
			model._waveformGenerationProgress.value = 0f // Reset progress
			model.currentGeneratingSongUrl = null // Clear current generating song URL
		}
	}
	
}
