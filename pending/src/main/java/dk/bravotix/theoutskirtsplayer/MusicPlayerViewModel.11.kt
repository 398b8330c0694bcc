package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.cast.CastDeviceScanner
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTOPLAY
import dk.bravotix.theoutskirtsplayer.utils.KEY_EXPERIMENTAL_FEATURES
import dk.bravotix.theoutskirtsplayer.utils.KEY_VISUALIZER_FPS
import dk.bravotix.theoutskirtsplayer.utils.saveIntSetting
import dk.bravotix.theoutskirtsplayer.utils.saveSetting
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val _currentSong = MutableStateFlow<Song?>(null)

    private val _coverArt = MutableStateFlow<ByteArray?>(null)
    val coverArt: StateFlow<ByteArray?> = _coverArt

    private val _currentPosition = MutableStateFlow(0L)

    private val _isCastConnected = MutableStateFlow(false)

    private val _waveformData = MutableStateFlow<WaveformData?>(null)
    private val _isGeneratingWaveform = MutableStateFlow(false)
    private val _waveformGenerationProgress = MutableStateFlow(0f)
    private val _scrubberType = MutableStateFlow(ScrubberType.WAVEFORM)

    private var waveformJob: Job? = null
    // URL of the song whose waveform is currently being generated
    private var currentGeneratingSongUrl: String? = null

    private var castManager: CastManager? = null
    private var castDeviceScanner: CastDeviceScanner? = null

    fun castPlay() {
        // Cast commands are ignored while disconnected, and they are also skipped when no manager
        // exists.
        if (_isCastConnected.value) {
            castManager?.play()
        }
    }

    fun castPause() {
        if (_isCastConnected.value) {
            castManager?.pause()
        }
    }

    fun seekTo(positionMs: Long) {
        if (_isCastConnected.value) {
            castManager?.seekTo(positionMs)
        } else {
            // Send seek kommando til MusicPlayerService
            val intent = Intent(getApplication(), MusicPlayerService::class.java)
            // These action and extra strings must match exactly what MusicPlayerService reads, or
            // the seek is silently ignored.
            intent.action = "dk.bravotix.theoutskirtsplayer.action.SEEK"
            intent.putExtra("dk.bravotix.theoutskirtsplayer.extra.SEEK_POSITION", positionMs)
            getApplication<Application>().startService(intent)
        }
        // Position is updated right away on both paths, without waiting for the Cast device or
        // service to confirm.
        _currentPosition.value = positionMs
    }

    private val coverArtManager = CoverArtManager(application)

    // Autoplay state
    private val _isAutoPlayEnabled = MutableStateFlow(false)

    // Visualizer FPS state
    private val _visualizerFps = MutableStateFlow(60)

    // Experimental features state
    private val _experimentalFeaturesEnabled = MutableStateFlow(false)

    // Volume management for Cast

    fun handleCastVolumeChange(direction: Int) {
        if (_isCastConnected.value) {
            castManager?.handleVolumeChange(direction)
        }
    }



    private fun generateWaveformForCasting(song: Song) {
        // A song without a URL never starts extraction, and any generation already running is left
        // as it is.
        val songUrl = song.url ?: return

        // Tjek om vi allerede genererer waveform for samme sang
        if (currentGeneratingSongUrl == songUrl) {
            Log.d("MusicPlayerViewModel", "Waveform allerede i gang for samme sang: ${song.name}, springer over")
            return
        }

        Log.d("MusicPlayerViewModel", "Genererer waveform for casting: ${song.name}")

        // Afbryd forrige waveform generering hvis den kører for en anden sang
        currentGeneratingSongUrl?.let { prevUrl ->
            Log.d("MusicPlayerViewModel", "Afbryder Cast waveform generering for: $prevUrl -> starter ny for: $songUrl")
            // Cancel and reset before the new URL is stored, so the old job's URL check fails from
            // now on.
            waveformJob?.cancel()
            Log.d("MusicPlayerViewModel", "Cast waveform job cancelled: ${waveformJob?.isCancelled}")
            // Nulstil waveform data for den nye sang
            _waveformData.value = null
            _isGeneratingWaveform.value = false
            _waveformGenerationProgress.value = 0f
            currentGeneratingSongUrl = null
        }

        // Start ny waveform generering
        _isGeneratingWaveform.value = true
        _waveformGenerationProgress.value = 0f
        currentGeneratingSongUrl = songUrl

        waveformJob = viewModelScope.launch {
            var result: WaveformData?
            try {
                result = WaveformConfig.extractWaveform(
                    getApplication(),
                    Uri.parse(songUrl)
                ) { processedChunks, totalChunks ->
                    // Opdater progress mens vi processer
                    val progress = if (totalChunks > 0) processedChunks.toFloat() / totalChunks.toFloat() else 0f
                    _waveformGenerationProgress.value = progress
                }
                // Kun opdater UI hvis dette stadig er den sang vi processer
                if (currentGeneratingSongUrl == songUrl) {
                    _waveformData.value = result
                    _isGeneratingWaveform.value = false
                    _waveformGenerationProgress.value = 1f
                    currentGeneratingSongUrl = null
                    Log.d("MusicPlayerViewModel", "Waveform genereret til Cast visning: ${song.name}")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved waveform generering til Cast", e)
                // Cancelling a job surfaces here as an exception once a newer song has taken the
                // URL slot. This check keeps that job from clearing the newer song's progress
                // flags.
                if (currentGeneratingSongUrl == songUrl) {
                    _isGeneratingWaveform.value = false
                    _waveformGenerationProgress.value = 0f
                    currentGeneratingSongUrl = null
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Both cast helpers are released together with the ViewModel, because viewModelScope jobs
        // are cancelled at this point too.
        castManager?.cleanup()
        castDeviceScanner?.cleanup()
    }

    // Autoplay helpers
    fun setAutoPlayEnabled(enabled: Boolean) {
        // In-memory state changes first so the UI reacts at once. A failed save is only logged and
        // is never rolled back, so the value can differ from storage until the next successful
        // save.
        _isAutoPlayEnabled.value = enabled
        viewModelScope.launch {
            try {
                saveSetting(getApplication(), KEY_AUTOPLAY, enabled)
                Log.d("MusicPlayerViewModel", "Autoplay setting gemt: $enabled")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af autoplay setting", e)
            }
        }
    }

    // Visualizer FPS helpers
    fun setVisualizerFps(fps: Int) {
        _visualizerFps.value = fps
        viewModelScope.launch {
            try {
                saveIntSetting(getApplication(), KEY_VISUALIZER_FPS, fps)
                Log.d("MusicPlayerViewModel", "Visualizer FPS setting gemt: $fps")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af visualizer FPS setting", e)
            }
        }
    }

    // Experimental features helpers
    fun setExperimentalFeaturesEnabled(enabled: Boolean) {
        _experimentalFeaturesEnabled.value = enabled
        viewModelScope.launch {
            try {
                saveSetting(getApplication(), KEY_EXPERIMENTAL_FEATURES, enabled)
                Log.d("MusicPlayerViewModel", "Experimental features setting gemt: $enabled")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af experimental features setting", e)
            }
        }
    }

    // Helper function til at synkronisere UI med Cast playlist

    private fun synchronizeUIWithCastPlaylist() {
        viewModelScope.launch {
            try {
                val currentCastManager = getCastManager() ?: return@launch
                val currentIndex = currentCastManager.getCurrentSongIndex()
                val castQueue = currentCastManager.getSongQueue()

                // Tjek om vi har en gyldig index
                if (currentIndex >= 0 && currentIndex < castQueue.size) {
                    val castSong = castQueue[currentIndex]
                    Log.d("MusicPlayerViewModel", "Synkroniserer UI med Cast sang: ${castSong.name} (index: $currentIndex)")

                    // Opdater local state til den nye Cast sang
                    _currentSong.value = castSong

                    // Hent cover art til den nye sang
                    var cast: ByteArray? = null
                    try {
                        cast = coverArtManager.getCoverArt(castSong.url)
                        _coverArt.value = cast
                    } catch (e: Exception) {
                        Log.e("MusicPlayerViewModel", "Fejl ved hentning af cover art for ny Cast sang", e)
                        _coverArt.value = null
                    }
                    // Load lyrics for the new song
                    loadLyricsForSong(castSong)
                    // Opdater også Cast manager med den nye sang metadata

                    currentCastManager.updateCurrentSongMetadata(cast, null)

                    // Generer waveform for den nye Cast sang hvis scrubber type er WAVEFORM
                    if (_scrubberType.value == ScrubberType.WAVEFORM) {
                        generateWaveformForCasting(castSong)
                    }

                    Log.d("MusicPlayerViewModel", "UI synkroniseret med Cast playlist: ${castSong.name}")
                } else {
                    Log.w("MusicPlayerViewModel", "Ugyldig Cast queue index: $currentIndex (queue size: ${castQueue.size})")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved synkronisering med Cast playlist", e)
            }

        }
    }

}
