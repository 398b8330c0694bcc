package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.utils.KEY_SCRUBBER_TYPE
import dk.bravotix.theoutskirtsplayer.utils.KEY_SHOW_COVER_ART_BACKGROUND
import dk.bravotix.theoutskirtsplayer.utils.SrtParser
import dk.bravotix.theoutskirtsplayer.utils.saveSetting
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each setter updates its state flow at once and saves in a background coroutine. Save errors are
 * only logged, so the new value stays in memory even if it was not saved.
 */
class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var _currentSong: MutableStateFlow<Song?>

    private var waveformJob: Job? = null

    private lateinit var _scrubberType: MutableStateFlow<ScrubberType>

    private lateinit var _lyricsAutoScroll: MutableStateFlow<Boolean>

    private lateinit var _isGeneratingWaveform: MutableStateFlow<Boolean>
    private lateinit var _waveformGenerationProgress: MutableStateFlow<Float>
    private lateinit var _showCoverArtBackground: MutableStateFlow<Boolean>
    private lateinit var _waveformGenerationMode: MutableStateFlow<WaveformGenerationMode>
    /**
     * Url of the song whose waveform generation was last started from setScrubberType. Null means
     * none has been started there.
     */
    private var currentGeneratingSongUrl: String? = null

    fun toggleCoverArtBackground(enabled: Boolean) {
        _showCoverArtBackground.value = enabled
        viewModelScope.launch {
            try {
                saveSetting(getApplication(), KEY_SHOW_COVER_ART_BACKGROUND, enabled)
                Log.d("MusicPlayerViewModel", "Cover art background setting gemt: $enabled")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af cover art background setting", e)
            }
        }
    }

    fun setScrubberType(type: ScrubberType) {
        _scrubberType.value = type
        viewModelScope.launch {
            try {
                saveStringSetting(getApplication(), KEY_SCRUBBER_TYPE, type.name)
                Log.d("MusicPlayerViewModel", "Scrubber type gemt: ${type.name}")

                if (type == ScrubberType.WAVEFORM) {
                    // Generation starts no earlier than 500 ms after switching to WAVEFORM. The
                    // setting is already saved before this wait.
                    kotlinx.coroutines.delay(500)
                }

                if (type == ScrubberType.WAVEFORM && _currentSong.value != null) {
                    val currentSong = _currentSong.value
                    currentSong?.url?.let { songUrl ->
                        if (currentGeneratingSongUrl != songUrl) {
                            Log.d(
                                "MusicPlayerViewModel",
                                "Starter waveform generering efter skifte til waveform scrubber"
                            )
                            _isGeneratingWaveform.value = true
                            _waveformGenerationProgress.value = 0f
                            currentGeneratingSongUrl = songUrl
                            // This is a separate child of viewModelScope, so the outer coroutine
                            // does not wait for it. The surrounding try/catch also does not catch
                            // its exceptions.
                            waveformJob = viewModelScope.launch {
                                generateWaveformIfNeeded(songUrl)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af scrubber type", e)
            }
        }
    }

    fun setWaveformGenerationMode(mode: WaveformGenerationMode) {
        _waveformGenerationMode.value = mode
        viewModelScope.launch {
            try {
                WaveformConfig.setWaveformMode(getApplication(), mode)
                Log.d("MusicPlayerViewModel", "Waveform generation mode gemt: ${mode.name}")

                // Unlike setScrubberType, this waits 500 ms for every mode, even when no waveform
                // will be built.
                kotlinx.coroutines.delay(500)

                // There is no currentGeneratingSongUrl check here, so a mode change rebuilds the
                // waveform even for the song already done. It runs inline in this coroutine.
                if (_currentSong.value != null && _scrubberType.value == ScrubberType.WAVEFORM) {
                    val currentSong = _currentSong.value
                    currentSong?.let { song ->
                        Log.d(
                            "MusicPlayerViewModel",
                            "Regenererer waveform efter mode skifte til: ${mode.name}"
                        )
                        generateWaveformForSong(song)
                    }
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af waveform generation mode", e)
            }
        }
    }

    suspend fun fetchAllMp3sRecursive(
        onProgress: (Int, Int, String, Int) -> Unit = { _, _, _, _ -> }
    ): List<String> = withContext(Dispatchers.IO) {
        // onProgress defaults to a no-op, and the whole traversal runs on Dispatchers.IO.
        return@withContext fetchAllMp3sRecursiveTask(onProgress, this@MusicPlayerViewModel)
    }

    suspend fun checkSongExists(songUrl: String): Boolean = withContext(Dispatchers.IO) {
        checkSongExistsTask(songUrl)
    }

    fun getLyricsAutoScroll(): StateFlow<Boolean> = lyricsAutoScroll

    fun toggleLyrics(enabled: Boolean) {
        _showLyrics.value = enabled
    }

    fun toggleLyricsAutoScroll(enabled: Boolean) {
        _lyricsAutoScroll.value = enabled
    }

    private lateinit var _showLyrics: MutableStateFlow<Boolean>
    private lateinit var _currentLyrics: MutableStateFlow<LyricData?>
    private lateinit var _hasLyrics: MutableStateFlow<Boolean>
    private lateinit var _isLoadingLyrics: MutableStateFlow<Boolean>
    private lateinit var lyricsAutoScroll: StateFlow<Boolean>

    private fun loadLyricsForSong(song: Song) {
        viewModelScope.launch {
            // State is cleared before fetching so lyrics from the previous song never show while
            // loading or after a miss.
            _isLoadingLyrics.value = true
            _hasLyrics.value = false
            _currentLyrics.value = null
            try {
                val srtUrl = SrtParser.getSrtUrlFromSongUrl(song.url)
                Log.d("MusicPlayerViewModel", "Forsøger at loade lyrik fra: $srtUrl")

                val lyrics = SrtParser.parseSrtFromUrl(srtUrl)
                // A null result and a parse with zero lines both count as no lyrics, so hasLyrics
                // stays false.
                if (lyrics != null && lyrics.lines.isNotEmpty()) {
                    _currentLyrics.value = lyrics
                    _hasLyrics.value = true
                    Log.d(
                        "MusicPlayerViewModel",
                        "Lyrik loaded for: ${song.name}, lines: ${lyrics.lines.size}"
                    )
                } else {
                    Log.d("MusicPlayerViewModel", "Ingen lyrik fundet for: ${song.name}")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af lyrik for: ${song.name}", e)
            } finally {
                // Clears the loading flag after success, a miss, or an exception.
                _isLoadingLyrics.value = false
            }
        }
    }

    fun updateCurrentLyric(currentPositionMs: Long) {
        val lyrics = _currentLyrics.value
    }
}
