package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.net.Uri
import dk.bravotix.theoutskirtsplayer.utils.KEY_WAVEFORM_GENERATION_MODE
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting

/**
 * Configuration and management for waveform generation and caching
 */
object WaveformConfig {

    /**
     * Get the currently configured waveform generation mode
     */
    suspend fun getWaveformMode(context: Context): WaveformGenerationMode {
        // The mode is stored by enum name; an unset key also yields SERVER_WITH_FALLBACK.
        val modeString = readStringSetting(context, KEY_WAVEFORM_GENERATION_MODE, WaveformGenerationMode.SERVER_WITH_FALLBACK.name)
        return try {
            WaveformGenerationMode.valueOf(modeString)
        } catch (e: IllegalArgumentException) {
            WaveformGenerationMode.SERVER_WITH_FALLBACK
        }
    }

    /**
     * Set the waveform generation mode
     */
    suspend fun setWaveformMode(context: Context, mode: WaveformGenerationMode) {
        saveStringSetting(context, KEY_WAVEFORM_GENERATION_MODE, mode.name)
    }

    /**
     * Check if server-side generation is enabled
     */
    suspend fun isServerEnabled(context: Context): Boolean {
        val mode = getWaveformMode(context)
        // SERVER_WITH_FALLBACK makes both this check and isFallbackToLocalEnabled true, so they
        // are not mutually exclusive.
        return mode == WaveformGenerationMode.SERVER_ONLY || mode == WaveformGenerationMode.SERVER_WITH_FALLBACK
    }

    /**
     * Check if local fallback is enabled
     */
    suspend fun isFallbackToLocalEnabled(context: Context): Boolean {
        val mode = getWaveformMode(context)
        return mode == WaveformGenerationMode.LOCAL_ONLY || mode == WaveformGenerationMode.SERVER_WITH_FALLBACK
    }

    /**
     * Extract waveform using the configured generation mode
     */
    suspend fun extractWaveform(
        context: Context, 
        uri: Uri,
        onProgress: ((Int, Int) -> Unit)? = null
    ): WaveformData {
        val mode = getWaveformMode(context)
        
        // The mode is read once per call, so changing the setting mid-extraction does not affect
        // this call.
        return when (mode) {
            WaveformGenerationMode.LOCAL_ONLY -> {
                // Local generation only
                WaveformExtractor.extractWaveform(context, uri, onProgress)
            }
            
            WaveformGenerationMode.SERVER_ONLY -> {
                // Server generation only (no fallback)
                try {
                    ServerWaveformExtractor.extractWaveform(context, uri, onProgress)
                } catch (e: Exception) {
                    // If server fails and no fallback, return empty
                    WaveformData(emptyList(), 0)
                }
            }
            
            WaveformGenerationMode.SERVER_WITH_FALLBACK -> {
                // Try server first, fallback to local
                try {
                    // onProgress goes to both attempts, so progress may be reported again from the
                    // start when the local fallback runs.
                    ServerWaveformExtractor.extractWaveform(context, uri, onProgress)
                } catch (e: Exception) {
                    // Server failed, try local fallback
                    try {
                        WaveformExtractor.extractWaveform(context, uri, onProgress)
                    } catch (e2: Exception) {
                        // Both failed, return empty
                        WaveformData(emptyList(), 0)
                    }
                }
            }
        }
    }

    /**
     * Get app-wide waveform statistics
     */
    fun getWaveformStats(): Map<String, Any> {
        // Map plus lets right-hand entries win, so a server stat with a matching key would replace
        // the local one.
        return mapOf(
            "local_cache_size" to WaveformExtractor.getCacheStats().size,
            "local_generating_keys" to WaveformExtractor.getGeneratingKeysCount()
        ) + ServerWaveformExtractor.getCacheStats()
    }

    /**
     * Clear all waveform caches
     */
    fun clearAllCaches() {
        WaveformExtractor.clearCache()
        ServerWaveformExtractor.clearCache()
    }
}
