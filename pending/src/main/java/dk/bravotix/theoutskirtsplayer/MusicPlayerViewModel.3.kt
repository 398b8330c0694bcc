package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.ui.components.Notification
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.ui.components.SortOrder
import dk.bravotix.theoutskirtsplayer.ui.components.VisualizerType
import dk.bravotix.theoutskirtsplayer.utils.HtmlUtils
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.nodes.Document

class MusicPlayerViewModel(
    application: Application
) : AndroidViewModel(application) {
    
    /**
     * Only this class can assign the cast manager; other classes read it and must handle null.
     */
    var castManager: CastManager? = null
        private set

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    val favorites: StateFlow<List<Song>> = _favorites.asStateFlow()
    
    val showServerFavoritesDialog: StateFlow<Boolean>
    val serverFavoritesCount: StateFlow<Int>

    val currentSong: StateFlow<Song?>
    val _isPlaying: MutableStateFlow<Boolean>
    val isPlaying: StateFlow<Boolean>
    
    val _coverArt: MutableStateFlow<ByteArray?>
    val coverArt: StateFlow<ByteArray?>
    
    private val _isLoading: MutableStateFlow<Boolean>
    val isLoading: StateFlow<Boolean>

    val waveformData: StateFlow<WaveformData?>
    val isGeneratingWaveform: StateFlow<Boolean>
    val waveformGenerationProgress: StateFlow<Float>
   
    val _hasLoadingError: MutableStateFlow<Boolean>
    val hasLoadingError: StateFlow<Boolean>
    val _loadingErrorMessage: MutableStateFlow<String?>
    val loadingErrorMessage: StateFlow<String?>

    val realTimeAudioData: StateFlow<List<Float>>

    val showVisualizer: StateFlow<Boolean>
    val visualizerType: StateFlow<VisualizerType>
    val showCoverArtBackground: StateFlow<Boolean>
    val scrubberType: StateFlow<ScrubberType>
    val waveformGenerationMode: StateFlow<WaveformGenerationMode>
    
    val showLyrics: StateFlow<Boolean>
    val currentLyrics: StateFlow<LyricData?>
    val hasLyrics: StateFlow<Boolean>
    val isLoadingLyrics: StateFlow<Boolean>
    
    // Cast-relaterede properties
    val isCastConnected: StateFlow<Boolean>
    val connectedCastDevice: StateFlow<CastDevice?>
    val availableCastDevices: StateFlow<List<CastDevice>>
    val isCastScanning: StateFlow<Boolean>
    val showCastDialog: StateFlow<Boolean>

    // Audio state flows
    val currentPosition: StateFlow<Long>
    val currentDuration: StateFlow<Long>

    // Alle kendte MP3-URL'er
    var allMp3Urls: List<String>

    // =================== TELEMETRY & DEVICE RECOGNITION ===================
    private val telemetryManager: TelemetryManager
    
    // Cast initialization guards
    val isCastInitialized: StateFlow<Boolean>
    val isCastInitializing: StateFlow<Boolean>
    val castScanningError: StateFlow<String?>
    val castInitializationError: StateFlow<String?>
    
    // WiFi connectivity state
    val isWifiConnected: StateFlow<Boolean>
    
    // Auto-update state
    private val _autoUpdateAvailable: MutableStateFlow<Pair<Int, String>?>
    val autoUpdateAvailable: StateFlow<Pair<Int, String>?>
    
    fun getDeviceId(): String = telemetryManager.getDeviceId()

    // Visualizer FPS konfiguration
    val isAutoPlayEnabled: StateFlow<Boolean>
    val visualizerFps: StateFlow<Int>
    val experimentalFeaturesEnabled: StateFlow<Boolean>

    // Sort options for song list
    val showSortOptions: StateFlow<Boolean>
    val sortOrder: StateFlow<SortOrder>
    val sortedSongs: StateFlow<List<Song>>

    // Message properties
    val messageText: StateFlow<String?>

    // Notification properties
    val notifications: StateFlow<List<Notification>>
    val hasUnreadNotifications: StateFlow<Boolean>
    val unreadNotificationCount: StateFlow<Int>
    val showNotificationDialog: StateFlow<Boolean>
    
    /**
     * A null value means no update is offered; the pair holds the build number and its URL.
     */
    fun setAutoUpdateAvailable(build: Int, url: String) { _autoUpdateAvailable.value = Pair(build, url) }
    fun clearAutoUpdateAvailable() { _autoUpdateAvailable.value = null }

    fun setPlaying(playing: Boolean) {
        _isPlaying.value = playing
    }

    fun updateCoverArt(coverArt: ByteArray?) {
        _coverArt.value = coverArt
    }
    
    /**
     * Loading and error flags are reset before the request so the UI never shows an old error next
     * to a new spinner; the finally block always clears isLoading, even on failure.
     */
    fun fetchSongs() {
        viewModelScope.launch {
            _isLoading.value = true
            _hasLoadingError.value = false
            _loadingErrorMessage.value = null
            
            try {
                Log.d("MusicPlayerViewModel", "Starter hentning af sange...")
                
                val baseUrl = "http://www.music-host.example/mp3s/"
                // The blocking page fetch runs on the IO dispatcher so it stays off the main
                // thread that viewModelScope uses.
                val doc: Document = withContext(Dispatchers.IO) {
                    fetchDocument(baseUrl)
                }

                // Every anchor whose href ends in .mp3 becomes a song. Only the display name is
                // decoded; the href is appended raw, so "a%20b.mp3" gives baseUrl + "a%20b.mp3".
                val fetchedSongs: List<Song> = doc.select("a[href$=.mp3]").map {
                    val rawName = it.text()
                    val rawHref = it.attr("href")

                    val name = HtmlUtils.decodeHtmlAndUrl(rawName)

                    val href = rawHref

                    // Debug log for songs with & to track processing
                    if (name.contains("&") || rawName.contains("&amp;")) {
                        Log.d("MusicPlayerViewModel", "Song with &: rawName='$rawName' -> name='$name', rawHref='$rawHref' -> href='$href'")
                    }

                    Song(name, baseUrl + href)
                }

                Log.d("MusicPlayerViewModel", "Hentet ${fetchedSongs.size} sange")
                _songs.value = fetchedSongs
                
                // TRIN 1: Tilføj normale MP3s til permanent samling
                val newNormalSongs = fetchedSongs.map { it.url }
                // allMp3Urls only grows here. distinct() keeps the first occurrence, so known URLs
                // keep their order and new ones are appended. A failed or empty fetch leaves it
                // unchanged.
                allMp3Urls = (allMp3Urls + newNormalSongs).distinct()
                Log.d("MusicPlayerViewModel", "Added normal songs to allMp3Urls, total: ${allMp3Urls.size} URLs")

                // Debug: Log URLs containing '&'
                val urlsWithAmp = allMp3Urls.filter { it.contains("&") }
                urlsWithAmp.forEach { url ->
                    Log.d("MusicPlayerViewModel", "allMp3Urls contains URL with &: '$url'")
                }

                Log.d("MusicPlayerViewModel", "fetchSongs found ${fetchedSongs.size} songs")
                val songsWithAmpEnd = fetchedSongs.filter { it.name.contains("&") }
                songsWithAmpEnd.forEach { song ->
                    Log.d("MusicPlayerViewModel", "fetchSongs found song with &: name='${song.name}', url='${song.url}'")
                }
                if (fetchedSongs.isNotEmpty()) {
                    // TRIN 2: Start baggrundsopgaver for de hentede sange
                    launch {
                        fetchSongDetails(fetchedSongs, this@MusicPlayerViewModel)
                    }
                }
                
                // Genindlæs favoritter når sangliste genindlæses
                loadFavorites()
                
                // An empty listing is not an exception. _songs is already empty at this point, and
                // only the error flags mark it.
                if (fetchedSongs.isEmpty()) {
                    _hasLoadingError.value = true
                    _loadingErrorMessage.value = "Ingen sange fundet på serveren"
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved hentning af sange", e)
                // Any failure in the try block, including one from loadFavorites, clears the
                // visible list, while allMp3Urls keeps what earlier fetches found.
                _songs.value = emptyList()
                _hasLoadingError.value = true
                _loadingErrorMessage.value = "Kunne ikke forbinde til serveren: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * This path fills songs through fetchRootSongsFromFeeder, not the HTML listing that fetchSongs
     * parses.
     */
    fun reloadSongs() {
        Log.d("MusicPlayerViewModel", "reloadSongs() - henter root-sange via feeder API")
        viewModelScope.launch {
            fetchRootSongsFromFeeder()
        }
    }
    

}
