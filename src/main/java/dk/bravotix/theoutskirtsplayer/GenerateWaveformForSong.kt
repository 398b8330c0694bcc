package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.net.Uri
import android.util.Log

/**
 * Hjælpefunktion der kalder den faktiske waveform-generator og opdaterer _waveformData.
 */
internal suspend fun generateWaveformForSong(song: Song, model: MusicPlayerViewModel) {
    try {
        Log.d("MusicPlayerViewModel", "Genererer waveform for: ${song.name}")
        
        // Opret URI fra song URL
        val uri = Uri.parse(song.url)
        
        // Ekstraher waveform data
        val waveformData = WaveformConfig.extractWaveform(
            model.getApplication<Application>(),
            uri
        ) { current, total ->
            Log.d("MusicPlayerViewModel", "Waveform progress: $current/$total")
        }
        
        Log.d("MusicPlayerViewModel", "Waveform genereret for ${song.name}: ${waveformData.samples.size} samples")
        
        // Hvis denne sang stadig er den nuværende, publicér waveformData
        if (model._currentSong.value?.url == song.url) {
            // Extraction suspends, so the user may have switched songs in the meantime; matching
            // on url keeps a stale waveform from being shown for another song.
            model._waveformData.value = waveformData
        }
    } catch (e: Exception) {
        // Any failure is only logged, and _waveformData keeps its previous value.
        Log.e("MusicPlayerViewModel", "Fejl ved generering af waveform for ${song.name}", e)
    }
}
