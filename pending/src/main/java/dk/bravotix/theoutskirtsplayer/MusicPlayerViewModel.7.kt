package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import dk.bravotix.theoutskirtsplayer.data.AppDatabase
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.ui.components.VisualizerType
import dk.bravotix.theoutskirtsplayer.utils.KEY_VISUALIZER_TYPE
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    private val _favorites = MutableStateFlow<List<Song>>(emptyList())

    // Current playback state
    private val _currentSong = MutableStateFlow<Song?>(null)
    private val _isPlaying = MutableStateFlow(false)

    // Visualizer settings
    private val _showVisualizer = MutableStateFlow(false)
    private val _visualizerType = MutableStateFlow(VisualizerType.WAVE)

    // Scrubber settings
    private val _scrubberType = MutableStateFlow(ScrubberType.SEEK_BAR)

    // Cast state
    private val _isCastConnected = MutableStateFlow(false)

    // Connected Cast device for display in UI
    private val _connectedCastDevice = MutableStateFlow<CastDevice?>(null)

    // Reorder favorites (persist new order and update state)
    fun moveFavoriteSong(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            try {
                val db = AppDatabase.getDatabase(getApplication())
                val dao = db.favoriteSongDao()
                val current = _favorites.value.toMutableList()
                // Both indices must be valid in the current list; otherwise nothing is written and
                // the state is left unchanged.
                if (fromIndex !in current.indices || toIndex !in current.indices) return@launch
                // The item is removed before being inserted, so toIndex refers to the shortened
                // list. Moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
                val moved = current.removeAt(fromIndex)
                current.add(toIndex, moved)
                // persist new order per item
                current.forEachIndexed { idx, s ->
                    dao.updateOrder(s.name, idx)
                }
                // State is published only after all order writes complete without throwing.
                _favorites.value = current
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved flytning af favorit", e)
            }
        }
    }

    // Private Cast variabler
    private var castManager: CastManager? = null
    private var castPlayStartTime: Long = 0L
    private var currentCastSongName: String? = null
    private var currentCastSongUrl: String? = null
    private var localPositionBeforeCast: Long = 0L

    /**
     * Returns false when the song no longer exists or playback throws. A missing favorite is
     * marked in both cases.
     */
    suspend fun setCurrentSong(song: Song): Boolean {
        song.let { selectedSong ->
            try {
                // Tjek først om sangen stadig findes
                val songExists = checkSongExists(selectedSong.url)
                if (!songExists) {
                    Log.w("MusicPlayerViewModel", "Sangen findes ikke længere: ${selectedSong.name}")
                    // Mark as missing i favorites hvis det er en favorit
                    if (isFavorite(selectedSong)) {
                        markFavoriteAsMissing(selectedSong)
                    }
                    return false
                }

                // Opdater current song med det samme, så UI responderer straks
                _currentSong.value = selectedSong
                _isPlaying.value = true

                // Check if Cast is connected - prioritize Cast playback
                if (_isCastConnected.value || _connectedCastDevice.value != null) {
                    // Hvis cast enhed er forbundet men ikke tilsluttet endnu, vent lidt
                    if (!_isCastConnected.value && _connectedCastDevice.value != null) {
                        Log.d("MusicPlayerViewModel", "Cast device forbundet, venter på connection callback...")
                        var waitTime = 0L
                        // Polls every 100 ms for at most 2000 ms (20 checks). If still not
                        // connected, it falls through to local playback.
                        while (!_isCastConnected.value && waitTime < 2000) { // Max 2 sekunder
                            delay(100)
                            waitTime += 100
                        }
                    }

                    if (_isCastConnected.value) {
                        Log.d("MusicPlayerViewModel", "Cast tilsluttet - sender sang til Cast: ${selectedSong.name}")

                        // Registrer Cast play stop for den forrige sang (hvis der var en)
                        if (castPlayStartTime > 0 && currentCastSongName != null && currentCastSongUrl != selectedSong.url) {
                            recordCastPlayStop()
                        }

                        // Smart position handling baseret på om det er samme sang
                        val castCurrentMediaInfo = castManager?.getCurrentMediaInfo()
                        // Resume the stored local position only when the Cast receiver already
                        // holds this URL; otherwise start at 0.
                        val targetPosition = if (castCurrentMediaInfo?.contentId == selectedSong.url) {
                            // Samme sang - brug den position vi pausede på (fra local playback)
                            Log.d("MusicPlayerViewModel", "Samme sang på Cast - bruger gemt position: ${localPositionBeforeCast}")
                            localPositionBeforeCast
                        } else {
                            // Ny sang - start fra 0
                            Log.d("MusicPlayerViewModel", "Ny sang på Cast - starter fra 0")
                            0L
                        }

                        castCurrentSongToCast(selectedSong, targetPosition)
                        // Cleared so the stored position is used by one Cast start only.
                        localPositionBeforeCast = 0L // Reset efter brug

                        // Update Cast queue med aktuel sang
                        val allSongs = songs.value
                        val currentIndex = allSongs.indexOfFirst { it.url == selectedSong.url }
                        // The Cast queue is updated only when the song is found in the song list.
                        if (currentIndex != -1) {
                            castManager?.updateSongQueue(allSongs, currentIndex)
                        }

                        // Load lyrics for Cast UI
                        loadLyricsForSong(selectedSong)
                        return true
                    }
                }

                // Normal local playback - først efter Cast har fået chancen

                val intent = Intent(getApplication(), MusicPlayerService::class.java).apply {
                    action = "dk.bravotix.theoutskirtsplayer.action.PLAY"
                    putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_URL", selectedSong.url)
                    putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_TITLE", selectedSong.name)
                }
                getApplication<Application>().startService(intent)

                // Load lyrics for the new song
                loadLyricsForSong(selectedSong)

                // Generer waveform for casting hvis waveform scrubber er valgt
                if (_scrubberType.value == ScrubberType.WAVEFORM) {
                    generateWaveformForCasting(selectedSong)
                }

                return true
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved afspilning af sang: ${selectedSong.name}", e)
                // Mark as missing hvis det er en favorit og der var en fejl
                if (isFavorite(selectedSong)) {
                    markFavoriteAsMissing(selectedSong)
                }
                return false
            }
        }
    }

    fun setCurrentSong(song: Song?) {
        if (song == null) {
            _currentSong.value = null
            _isPlaying.value = false
            Log.d("MusicPlayerViewModel", "Nuværende sang nulstillet")
        } else {
            // Launch coroutine to call the suspend function
            viewModelScope.launch {
                // song is smart-cast to non-null here, so this calls the suspend overload, and its
                // Boolean result is ignored.
                setCurrentSong(song)
            }
        }
    }

    fun togglePlayPause() {
        // If no song is selected but there are songs available, start with the first one
        if (_currentSong.value == null && _songs.value.isNotEmpty()) {
            val firstSong = _songs.value.first()
            Log.d("MusicPlayerViewModel", "Ingen sang valgt - starter første sang: ${firstSong.name}")
            // Use viewModelScope to launch coroutine for suspend function
            viewModelScope.launch {
                setCurrentSong(_songs.value.first())
            }
            return
        }

        // If Cast is connected, control Cast playback
        if (_isCastConnected.value) {
            if (_isPlaying.value) {
                castPause()
            } else {
                castPlay()
            }
            // Optimistisk UI opdatering med det samme
            _isPlaying.value = !_isPlaying.value
            return
        }

        val intent = Intent(getApplication(), MusicPlayerService::class.java).apply {
            action = if (_isPlaying.value) {
                "dk.bravotix.theoutskirtsplayer.action.PAUSE"
            } else {
                "dk.bravotix.theoutskirtsplayer.action.PLAY"
            }
            // Add song information if starting playback
            if (!_isPlaying.value && _currentSong.value != null) {
                putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_URL", _currentSong.value!!.url)
                putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_TITLE", _currentSong.value!!.name)
            }
        }
        getApplication<Application>().startService(intent)

        // Optimistisk UI opdatering med det samme
        _isPlaying.value = !_isPlaying.value
    }

    // Visualizer controls
    fun toggleVisualizer(enabled: Boolean) {
        // Tjek om værdien faktisk ændrer sig
        if (_showVisualizer.value == enabled) {
            // Skipping same-value updates also avoids logging a change that did not happen.
            Log.d("MusicPlayerViewModel", "Visualizer allerede $enabled - springer ændring over")
            return
        }

        Log.d("MusicPlayerViewModel", "Ændrer visualizer: ${_showVisualizer.value} -> $enabled")
        _showVisualizer.value = enabled
    }

    fun setVisualizerType(type: VisualizerType) {
        // State changes right away. Saving runs asynchronously, and if it fails, only a log entry
        // is written while the in-memory value is kept.
        _visualizerType.value = type

        // Gem visualizer type i indstillinger
        viewModelScope.launch {
            try {
                saveStringSetting(getApplication(), KEY_VISUALIZER_TYPE, type.name)
                Log.d("MusicPlayerViewModel", "Visualizer type gemt: ${type.name}")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af visualizer type", e)
            }
        }
    }

}
