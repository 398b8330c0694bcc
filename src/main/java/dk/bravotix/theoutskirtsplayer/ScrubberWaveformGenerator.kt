/*
 * Extracts waveform data for a song URI and reports progress as a 0 to 1 fraction. The result is
 * published only if currentGeneratingSongUrl still equals the URI, so a song change during
 * extraction discards stale output. On failure it logs and, for the same song, resets the
 * generating flag and progress.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.net.Uri
import android.util.Log

internal suspend fun MusicPlayerViewModel.generateScrubberWaveform(uri: String) {
    try {
        val appContext = getApplication<Application>()
        // For example, current 3 of total 12 gives 0.25, and total 0 gives 0 instead of dividing
        // by zero.
        val waveform = WaveformConfig.extractWaveform(appContext, Uri.parse(uri)) { current, total ->
            // Opdater progress baseret på aktuel segment index
            _waveformGenerationProgress.value = if (total > 0) current.toFloat() / total.toFloat() else 0f
        }
        // Kun opdater hvis stadig på samme sang
        if (currentGeneratingSongUrl == uri) {
                    _waveformData.value = waveform
        _isGeneratingWaveform.value = false
        _waveformGenerationProgress.value = 1f
            currentGeneratingSongUrl = null
            Log.d("MusicPlayerViewModel", "Waveform data genereret efter scrubber skifte")
        }
    } catch (e: Exception) {
        Log.e("MusicPlayerViewModel", "Fejl ved waveform generering efter scrubber skifte", e)
        if (currentGeneratingSongUrl == uri) {
            _isGeneratingWaveform.value = false
            _waveformGenerationProgress.value = 0.0f
            currentGeneratingSongUrl = null
        }
    }
}
