/*
 * Turns the audio of a playback session into 64 normalised frequency bands for a visualizer.
 * startCapturing attaches an Android Visualizer to the given session and registers an FFT-only
 * listener. Each capture is reduced to band magnitudes by processFFTData, then smoothed and
 * log-scaled by smoothAudioData, and published through the audioData StateFlow. isCapturing
 * reports whether setup succeeded. stopCapturing releases the Visualizer and clears both flows,
 * and startCapturing calls it first, so at most one Visualizer is held at a time.
 */
package dk.bravotix.theoutskirtsplayer

import android.media.audiofx.Visualizer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.ln
import kotlin.math.sqrt

class AudioAnalyzer {
    
    /**
     * Assigned only after the whole apply block (capture size, listener, enable) has succeeded, so
     * a failed start leaves it null.
     */
    private var visualizer: Visualizer? = null
    /**
     * Holds the latest 64 smoothed band values in 0..1, or an empty list before the first capture
     * and after stopCapturing.
     */
    private val _audioData = MutableStateFlow<List<Float>>(emptyList())
    val audioData: StateFlow<List<Float>> = _audioData.asStateFlow()
    
    private val _isCapturing = MutableStateFlow(false)
    val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()
    
    companion object {
        private const val TAG = "AudioAnalyzer"
        // The FFT buffer has this same length, so after the first two bytes it holds 511
        // real/imaginary pairs, far more than the 64 bands kept.
        private const val CAPTURE_SIZE = 1024
        private const val OUTPUT_SIZE = 64 // Antal frequency bands til visualizer
    }
    
    fun startCapturing(audioSessionId: Int) {
        try {
            // Releasing any earlier Visualizer first means a second call, for example for a new
            // session, does not leave the previous one attached.
            stopCapturing()
            
            Log.d(TAG, "Starting audio capture for session: $audioSessionId")
            
            visualizer = Visualizer(audioSessionId).apply {
                captureSize = CAPTURE_SIZE
                // Captures are requested at half the device's maximum rate, with waveform capture
                // off and FFT capture on, so only onFftDataCapture receives data.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                            visualizer: Visualizer?,
                            waveform: ByteArray?,
                            samplingRate: Int
                        ) {
                            // Vi bruger ikke waveform data
                        }
                        
                        override fun onFftDataCapture(
                            visualizer: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int
                        ) {
                            fft?.let { processFFTData(it) }
                        }
                    },
                    Visualizer.getMaxCaptureRate() / 2,
                    false,
                    true
                )
                enabled = true
            }
            
            _isCapturing.value = true
            Log.d(TAG, "Audio capture started successfully")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error starting audio capture", e)
            // Any failure, such as one in the Visualizer constructor, leaves the analyzer reported
            // as not capturing.
            _isCapturing.value = false
        }
    }
    
    fun stopCapturing() {
        try {
            // The state reset sits inside apply, so it runs only when a Visualizer exists; with
            // none, both flows are left as they are.
            visualizer?.apply {
                if (enabled) {
                    enabled = false
                }
                release()
                visualizer = null
                _isCapturing.value = false
                _audioData.value = emptyList()
                Log.d(TAG, "Audio capture stopped")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping audio capture", e)
        }
    }
    
    /**
     * Android's FFT buffer keeps the DC and Nyquist real parts in bytes 0 and 1, followed by a
     * real/imaginary pair per bin, so reading from index 2 takes bins 1 to 64. Example: a pair of
     * 3 and 4 gives sqrt(9+16)=5, normalised to 5/128≈0.039; a pair of -128 and -128 gives about
     * 181, which the clamp caps at 1.
     */
    private fun processFFTData(fft: ByteArray) {
        try {
            // Beregn magnitude for hvert par af FFT-værdier
            val magnitudes = mutableListOf<Float>()
            
            // Processer fft data i par, startende fra index 2
            for (i in 2 until fft.size step 2) {
                if (magnitudes.size >= OUTPUT_SIZE) break
                
                val magnitude = sqrt(
                    ((fft[i] * fft[i]) + (fft[i + 1] * fft[i + 1])).toFloat()
                )
                
                // Normaliser magnitude til 0-1 range
                val normalizedMagnitude = (magnitude / 128f).coerceIn(0f, 1f)
                magnitudes.add(normalizedMagnitude)
            }
            
            // Fyld op til OUTPUT_SIZE hvis vi har færre
            while (magnitudes.size < OUTPUT_SIZE) {
                // Padding keeps the output at 64 entries when a buffer is shorter than 130 bytes.
                magnitudes.add(0f)
            }
            
            // Glatning for flottere visualisering
            val smoothedData = smoothAudioData(magnitudes.take(OUTPUT_SIZE))
            
            // Each frame replaces the whole list, so collectors see only the newest frame.
            _audioData.value = smoothedData
            
        } catch (e: Exception) {
            Log.e(TAG, "Error processing FFT data", e)
        }
    }
    
    /**
     * A three-point moving average, with two-point averages at the ends, is followed by
     * log10(1+9v), which maps 0 to 0 and 1 to 1 and lifts quiet bands. Example: neighbours 0, 0.3
     * and 0.3 average to 0.2, then log10(2.8)≈0.447.
     */
    private fun smoothAudioData(data: List<Float>): List<Float> {
        // Lists shorter than 3 come back unsmoothed and unscaled; processFFTData always passes 64
        // values.
        if (data.size < 3) return data
        
        return data.mapIndexed { index, value ->
            when (index) {
                0 -> (value + data.getOrElse(1) { 0f }) / 2f
                data.size - 1 -> (data.getOrElse(index - 1) { 0f } + value) / 2f
                else -> (data[index - 1] + value + data[index + 1]) / 3f
            }
        }.map { value ->
            // Apply logarithmic scaling for better visual representation
            if (value > 0) {
                (ln(1f + value * 9f) / ln(10f)).coerceIn(0f, 1f)
            } else 0f
        }
    }
    
    /**
     * True whenever a Visualizer is held, regardless of the isCapturing flag.
     */
    fun isInitialized(): Boolean {
        return visualizer != null
    }
    
    fun getDebugInfo(): String {
        return buildString {
            appendLine("=== AudioAnalyzer Debug Info ===")
            appendLine("Visualizer: ${visualizer != null}")
            appendLine("Is Capturing: ${_isCapturing.value}")
            appendLine("Visualizer Enabled: ${visualizer?.enabled}")
            appendLine("Capture Size: ${visualizer?.captureSize}")
            appendLine("Audio Data Size: ${_audioData.value.size}")
            appendLine("=== End AudioAnalyzer Debug ===")
        }
    }
}
