/*
 * Reacts to each emitted scrubber type: on a switch to STANDARD while a waveform job is active and
 * marked as generating, it cancels that job and clears the shared waveform state on the model.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import kotlinx.coroutines.flow.FlowCollector

internal class ScrubberTypeCollector(private val model: MusicPlayerViewModel) : FlowCollector<ScrubberType> {
	override suspend fun emit(currentType: ScrubberType) {
		// Hvis vi skifter til STANDARD og waveform genereres, afbryd
		if (currentType == ScrubberType.STANDARD && 
				model.waveformJob?.isActive == true  && model._isGeneratingWaveform.value ==true) {
			Log.d("MusicPlayerViewModel", "Skiftet til standard scrubber - afbryder nuværende waveform generation")
			model.waveformJob?.cancel()
         
			// Cancel current job
			try {
				kotlinx.coroutines.delay(100) // Short delay after cancelling
			} catch (e: Exception) {
				Log.e("MusicPlayerViewModel", "Fejl ved delay efter waveform afbrydelse", e)
			}
			// Resets data, flag, progress and song URL together, so the model no longer reports
			// any generation under way.
			model._waveformData.value=null
			model._isGeneratingWaveform.value = false
			model._waveformGenerationProgress.value=0f
			model.currentGeneratingSongUrl = null
		}
	}
}
