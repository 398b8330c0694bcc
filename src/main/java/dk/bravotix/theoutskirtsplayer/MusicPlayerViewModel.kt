/*
 * Holds the player's UI state for songs, favorites, playback, waveform, lyrics, Cast, settings and
 * notifications, and turns UI actions into service intents, database writes, Cast calls or network
 * requests. Most public methods write a private MutableStateFlow at once and then launch a
 * coroutine on viewModelScope for the slow part, such as settings storage, the Room favorites DAO,
 * the feeder repository, telemetry or the notification service. Playback goes to
 * MusicPlayerService as Intents with PLAY, PAUSE, SEEK or CLOSE_APP actions, or to the CastManager
 * while _isCastConnected is true. The init block restores saved settings and starts long-lived
 * collectors over Cast and setting flows, and it relies on every field above it already being set.
 * Waveform generation is coordinated through currentGeneratingSongUrl and waveformJob, so that at
 * most one song's result reaches _waveformData.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.cast.CastDeviceScanner
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import dk.bravotix.theoutskirtsplayer.data.AppDatabase
import dk.bravotix.theoutskirtsplayer.data.FavoriteSong
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.ui.components.Notification
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.ui.components.SortOrder
import dk.bravotix.theoutskirtsplayer.ui.components.VisualizerType
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTOPLAY
import dk.bravotix.theoutskirtsplayer.utils.KEY_EXPERIMENTAL_FEATURES
import dk.bravotix.theoutskirtsplayer.utils.KEY_LAST_CHECKED_SONGS
import dk.bravotix.theoutskirtsplayer.utils.KEY_SCRUBBER_TYPE
import dk.bravotix.theoutskirtsplayer.utils.KEY_SHOW_COVER_ART_BACKGROUND
import dk.bravotix.theoutskirtsplayer.utils.KEY_SHOW_SORT_OPTIONS
import dk.bravotix.theoutskirtsplayer.utils.KEY_VISUALIZER_FPS
import dk.bravotix.theoutskirtsplayer.utils.KEY_VISUALIZER_TYPE
import dk.bravotix.theoutskirtsplayer.utils.KEY_WAVEFORM_GENERATION_MODE
import dk.bravotix.theoutskirtsplayer.utils.NotificationService
import dk.bravotix.theoutskirtsplayer.utils.SrtParser
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.readIntSetting
import dk.bravotix.theoutskirtsplayer.utils.readSetting
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting
import dk.bravotix.theoutskirtsplayer.utils.saveIntSetting
import dk.bravotix.theoutskirtsplayer.utils.saveSetting
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each piece of UI state is a private MutableStateFlow exposed through a read-only StateFlow view,
 * so only this class (and, for the internal ones, its collectors and helpers) can write it.
 */
class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The songs in load order, unsorted. sortedSongs derives from this list; togglePlayPause and
     * the Cast queue in setCurrentSong index into this order, while next and previous navigation
     * walk sortedSongs instead.
     */
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    /**
     * Internal so that the favorites collector and helpers outside this class can write it. Every
     * membership test in this class compares entries by url, never by name.
     */
    internal val _favorites = MutableStateFlow<List<Song>>(emptyList())
    val favorites: StateFlow<List<Song>> = _favorites.asStateFlow()
    
    // Server favorites dialog state
    private val _showServerFavoritesDialog = MutableStateFlow(false)
    
    /**
     * Set only together with _showServerFavoritesDialog, and only when the device has no local
     * favorites and the server returned a non-empty list.
     */
    private val _serverFavoritesCount = MutableStateFlow(0)
    
    /**
     * Set by setCurrentSong before the service or Cast has started the song, so the UI switches at
     * once. It is also set by the Cast playlist sync and cleared by the nullable setCurrentSong
     * overload.
     */
    internal val _currentSong = MutableStateFlow<Song?>(null)

    internal val _isPlaying = MutableStateFlow(false)

    private val _coverArt = MutableStateFlow<ByteArray?>(null)

    private val _isLoading = MutableStateFlow(false)

    /**
     * Null means no waveform exists for the current song. The scrubber-type observer in init
     * starts generation only when this is null and nothing is running.
     */
    internal val _waveformData = MutableStateFlow<WaveformData?>(null)

    internal val _isGeneratingWaveform = MutableStateFlow(false)
    
    /**
     * Kept in the range 0f to 1f. It is set to 1f on success and put back to 0f whenever a run
     * starts, is replaced or fails.
     */
    internal val _waveformGenerationProgress = MutableStateFlow(0f)
    
    internal val _hasLoadingError = MutableStateFlow(false)
    
    internal val _loadingErrorMessage = MutableStateFlow<String?>(null)
    
    private val _realTimeAudioData = MutableStateFlow<List<Float>>(emptyList())

    private val _showVisualizer = MutableStateFlow(false) // Standard til off
    private val _visualizerType = MutableStateFlow(VisualizerType.SPECTRUM_BARS) // Standard visualizer type
    private val _showCoverArtBackground = MutableStateFlow(true) // Standard coverart background
    private val _scrubberType = MutableStateFlow(ScrubberType.WAVEFORM) // Standard scrubber type
    private val _waveformGenerationMode = MutableStateFlow(WaveformGenerationMode.SERVER_WITH_FALLBACK) // Standard waveform generation mode
    
    // Lyrics state
    internal val _showLyrics = MutableStateFlow(false)
    /**
     * Parsed lyrics for the current song. loadLyricsForSong clears it before each load, so the
     * lyrics of the previous song are never shown for the new one.
     */
    private val _currentLyrics = MutableStateFlow<LyricData?>(null)
    /**
     * True only when parsing produced at least one line. A null result, an empty result and an
     * exception all leave it false.
     */
    private val _hasLyrics = MutableStateFlow(false)
    private val _isLoadingLyrics = MutableStateFlow(false)
    // Line of the lyrics at the playback position, null between lines
    private val _currentLyric = MutableStateFlow<String?>(null)
    
    // Cast state
    internal val _isCastConnected = MutableStateFlow(false)
    /**
     * This can be non-null while _isCastConnected is still false. setCurrentSong uses exactly that
     * state to wait for the connection before it chooses between Cast and local playback.
     */
    internal val _connectedCastDevice = MutableStateFlow<CastDevice?>(null)
    internal val _availableCastDevices = MutableStateFlow<List<CastDevice>>(emptyList())
    internal val _isCastScanning = MutableStateFlow(false)
    private val _showCastDialog = MutableStateFlow(false)
    

    /**
     * Position in milliseconds. seekTo writes it directly, and the Cast collectors write it only
     * while Cast is connected. recordCastPlayStop reads it for telemetry.
     */
    internal val _currentPosition = MutableStateFlow(0L)
    /**
     * Duration in milliseconds. Zero means unknown, and recordCastPlayStop then reports a
     * completion of 0.
     */
    internal val _currentDuration = MutableStateFlow(0L)
    
    /**
     * Grows through updateSongs and the feeder load with distinct, which keeps first occurrences.
     * For example, [a, b] plus [b, c] gives [a, b, c]. replaceSongs resets it to the new list
     * only.
     */
    internal var allMp3Urls: List<String> = emptyList()

    
    private val telemetryManager = TelemetryManager.getInstance(application)
    internal val coverArtManager = CoverArtManager.getInstance(application)
    private val notificationService = NotificationService.getInstance(application)
    
    // Cast verification state
    internal val _isCastInitialized = MutableStateFlow(false)
    internal val _isCastInitializing = MutableStateFlow(false)
    internal val _castScanningError = MutableStateFlow<String?>(null)
    internal val _castInitializationError = MutableStateFlow<String?>(null)
    internal val _isWifiConnected = MutableStateFlow(true) // Start med true
    
    /**
     * Holds a build number and a URL for an available update. Null means no update is offered.
     */
    private val _autoUpdateAvailable = MutableStateFlow<Pair<Int, String>?>(null)

    
    // Autoplay setting
    internal val _isAutoPlayEnabled = MutableStateFlow(true) // Standard til true
    
    // Visualizer FPS setting
    private val _visualizerFps = MutableStateFlow(30) // Standard 30 FPS
    
    // Experimental features setting
    private val _experimentalFeaturesEnabled = MutableStateFlow(false) // Standard til false
    
    // Show sort options setting
    private val _showSortOptions = MutableStateFlow(true) // Standard til true
    
    // Sort order state
    private val _sortOrder = MutableStateFlow(SortOrder.LATEST_FIRST) // Standard til latest first
    
    // Cached random order (shared between UI and player)
    private var currentRandomOrder: List<Song> = emptyList()
    
    // Shuffle trigger that re-runs the sorting of the song list
    private val _shuffleTrigger = MutableStateFlow(0)
    
    // Sorted songs that combines sorting logic
    val sortedSongs: StateFlow<List<Song>> = combine(_songs, _sortOrder, _shuffleTrigger) { songs, sortOrder, shuffleTrigger ->
        when (sortOrder) {
            // The newest lastModified comes first. The cached random order is dropped here, so a
            // later switch back to RANDOM always reshuffles.
            SortOrder.LATEST_FIRST -> {
                // Reset random order when switching to other sort modes
                currentRandomOrder = emptyList()
                songs.sortedByDescending { it.lastModified }
            }
            SortOrder.ALPHABETICAL -> {
                // Reset random order when switching to other sort modes
                currentRandomOrder = emptyList()
                // Kotlin String comparison is by character code, so uppercase names sort before
                // lowercase ones. For example, "Zebra" comes before "apple".
                songs.sortedBy { it.name }
            }
            SortOrder.RANDOM -> {
                // Only generate new random order if:
                // 1. No order exists yet, OR
                // 2. The song list has changed (different size or different songs)
                val shouldGenerate = currentRandomOrder.isEmpty() || 
                                   currentRandomOrder.size != songs.size ||
                                   !currentRandomOrder.map { it.url }.containsAll(songs.map { it.url })
                
                // A reshuffle happens when the cache is empty, when the size differs, or when the
                // cache lacks a new URL. For example, cached [A, B, C] with songs [A, B, C, D]
                // differs in size (3 vs 4) and reshuffles. The same three songs re-emitted in
                // another order keep the cache. shuffleRandomOrder empties the cache first so that
                // a trigger bump always lands here.
                if (shouldGenerate) {
                    currentRandomOrder = songs.shuffled()
                    Log.d("MusicPlayerViewModel", "Generated new random order: ${currentRandomOrder.take(3).map { it.name }.joinToString()}... [UI and player will use same order]")
                    Log.d("MusicPlayerViewModel", "Random order generation triggered by: shuffleTrigger=$shuffleTrigger, songsChanged=${currentRandomOrder.size != songs.size}")
                } else {
                    Log.d("MusicPlayerViewModel", "Using existing random order: ${currentRandomOrder.take(3).map { it.name }.joinToString()}...")
                }
                // The cached list itself is returned. The UI and the next/previous navigation
                // therefore read the same order until the next regeneration.
                currentRandomOrder
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // Message dialog state
    private val _messageText = MutableStateFlow<String?>(null)
    
    // Notification state
    private val _notifications = MutableStateFlow<List<Notification>>(emptyList())
    /**
     * The unread count and this flag are always written together from one count, so the flag
     * equals count > 0.
     */
    private val _hasUnreadNotifications = MutableStateFlow(false)
    private val _unreadNotificationCount = MutableStateFlow(0)
    private val _showNotificationDialog = MutableStateFlow(false)
    
    // Lyrics auto-scroll state
    private val _lyricsAutoScroll = MutableStateFlow(true)
    
    // URL of the song whose waveform is being generated
    @Volatile
    internal var currentGeneratingSongUrl: String? = null

    /**
     * The last launched waveform run. generateWaveformForCasting cancels it when another song
     * needs a waveform.
     */
    internal var waveformJob: Job? = null

    /**
     * Stays null if CastManager construction throws in initializeCast. Every later Cast call uses
     * ?. and then does nothing. The private setter keeps replacement inside this class.
     */
    internal var castManager: CastManager? = null
        private set

    // Cast Scanner for lokal netwok enhed (local discovery)
    private var castDeviceScanner: CastDeviceScanner? = null

    // Track cast play start time for duration calculation
    internal var castPlayStartTime: Long = 0L
    // Cast play tracking for telemetri
    private var currentCastSongName: String? = null
    /**
     * Together with currentCastSongName and castPlayStartTime, this forms one Cast play record for
     * telemetry. castCurrentSongToCast sets all three, and recordCastPlayStop clears all three.
     */
    private var currentCastSongUrl: String? = null
    /**
     * Used only when Cast already holds the same contentId as the selected song. It is reset to 0
     * after each Cast start, so a later different song never inherits the old position.
     */
    internal var localPositionBeforeCast: Long = 0L

    val showServerFavoritesDialog: StateFlow<Boolean> = _showServerFavoritesDialog.asStateFlow()
    val serverFavoritesCount: StateFlow<Int> = _serverFavoritesCount.asStateFlow()
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    val coverArt: StateFlow<ByteArray?> = _coverArt.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val waveformData: StateFlow<WaveformData?> = _waveformData.asStateFlow()
    val isGeneratingWaveform: StateFlow<Boolean> = _isGeneratingWaveform.asStateFlow()
    
    val waveformGenerationProgress: StateFlow<Float> = _waveformGenerationProgress.asStateFlow()
    

    
    val hasLoadingError: StateFlow<Boolean> = _hasLoadingError.asStateFlow()
    val loadingErrorMessage: StateFlow<String?> = _loadingErrorMessage.asStateFlow()
    val realTimeAudioData: StateFlow<List<Float>> = _realTimeAudioData.asStateFlow()
    val showVisualizer: StateFlow<Boolean> = _showVisualizer.asStateFlow()
    val visualizerType: StateFlow<VisualizerType> = _visualizerType.asStateFlow()
    val showCoverArtBackground: StateFlow<Boolean> = _showCoverArtBackground.asStateFlow()
    val scrubberType: StateFlow<ScrubberType> = _scrubberType.asStateFlow()
    
    val waveformGenerationMode: StateFlow<WaveformGenerationMode> = _waveformGenerationMode.asStateFlow()
    
    // Lyrics getters
    val showLyrics: StateFlow<Boolean> = _showLyrics.asStateFlow()
    val currentLyrics: StateFlow<LyricData?> = _currentLyrics.asStateFlow()
    val hasLyrics: StateFlow<Boolean> = _hasLyrics.asStateFlow()
    val isLoadingLyrics: StateFlow<Boolean> = _isLoadingLyrics.asStateFlow()
    val currentLyric: StateFlow<String?> = _currentLyric.asStateFlow()
    
    val isCastConnected: StateFlow<Boolean> = _isCastConnected.asStateFlow()
    val connectedCastDevice: StateFlow<CastDevice?> = _connectedCastDevice.asStateFlow()
    val availableCastDevices: StateFlow<List<CastDevice>> = _availableCastDevices.asStateFlow()
    val isCastScanning: StateFlow<Boolean> = _isCastScanning.asStateFlow()
    val showCastDialog: StateFlow<Boolean> = _showCastDialog.asStateFlow()

    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    val currentDuration: StateFlow<Long> = _currentDuration.asStateFlow()
    
    
    // Cast verification state getters
    val isCastInitialized: StateFlow<Boolean> = _isCastInitialized.asStateFlow()
    val isCastInitializing: StateFlow<Boolean> = _isCastInitializing.asStateFlow()
    val castScanningError: StateFlow<String?> = _castScanningError.asStateFlow()
    val castInitializationError: StateFlow<String?> = _castInitializationError.asStateFlow()
    val isWifiConnected: StateFlow<Boolean> = _isWifiConnected.asStateFlow()
    

    

    
    val autoUpdateAvailable: StateFlow<Pair<Int, String>?> = _autoUpdateAvailable.asStateFlow()


    
    val isAutoPlayEnabled: StateFlow<Boolean> = _isAutoPlayEnabled.asStateFlow()
    
    val visualizerFps: StateFlow<Int> = _visualizerFps.asStateFlow()
    
    val experimentalFeaturesEnabled: StateFlow<Boolean> = _experimentalFeaturesEnabled.asStateFlow()
    
    val showSortOptions: StateFlow<Boolean> = _showSortOptions.asStateFlow()
    
    val sortOrder: StateFlow<SortOrder> = _sortOrder.asStateFlow()
    
    val shuffleTrigger: StateFlow<Int> = _shuffleTrigger.asStateFlow()
    
    // Message dialog getters
    val messageText: StateFlow<String?> = _messageText.asStateFlow()
    
    // Notification getters
    val notifications: StateFlow<List<Notification>> = _notifications.asStateFlow()
    val hasUnreadNotifications: StateFlow<Boolean> = _hasUnreadNotifications.asStateFlow()
    val unreadNotificationCount: StateFlow<Int> = _unreadNotificationCount.asStateFlow()
    val showNotificationDialog: StateFlow<Boolean> = _showNotificationDialog.asStateFlow()
    
    // Lyrics auto-scroll getter
    val lyricsAutoScroll: StateFlow<Boolean> = _lyricsAutoScroll.asStateFlow()

    
    /**
     * Property initializers and init blocks run in textual order, so every field that is declared
     * above is set when this block runs. A field declared below this block that is used here, or
     * in the collectors this block starts, would still be null or zero at that moment.
     */
    init {
        // Ingen waveform generering ved start
        _isGeneratingWaveform.value = false
        
        // Initialize Cast
        initializeCast()
        
        // Start periodisk cache oprydning (hvert 10. minut) - ikke blocking
        viewModelScope.launch {
            // The catch sits outside the loop, so one exception from clearCorruptCache ends the
            // periodic cleanup for the rest of this view model's life.
            try {
                coverArtManager.clearCorruptCache()
                Log.d("MusicPlayerViewModel", "Cache ryddet ved app-start for filer med mellemrum")
                
                // Periodisk opdatering af cache
                while (true) {
                    // The interval is 600,000 ms. delay suspends without blocking a thread, so the
                    // loop holds no thread between passes.
                    delay(10 * 60 * 1000) // 10 minutter
                    coverArtManager.clearCorruptCache()
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved periodisk cache oprydning", e)
            }
        }
        
        // Registrer enhed hos telemetri-serveren
        viewModelScope.launch {
            try {
                // Registration is attempted once for each view model instance. Failure is only
                // logged and is not retried.
                val success = telemetryManager.registerDevice()
                if (success) {
                    Log.d("MusicPlayerViewModel", "Enhed registreret hos telemetri-serveren")
                } else {
                    Log.w("MusicPlayerViewModel", "Kunne ikke registrere enhed hos telemetri-serveren")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved registrering af enhed", e)
            }
        }
        
        // Indlæs scrubber type setting
        viewModelScope.launch {
            try {
                // The stored enum name must match a constant exactly. Renaming
                // ScrubberType.WAVEFORM or any other constant makes old stored values fall back to
                // WAVEFORM through the catch below.
                val scrubberTypeString = readStringSetting(getApplication(), KEY_SCRUBBER_TYPE, ScrubberType.WAVEFORM.name)
                val scrubberType = try {
                    ScrubberType.valueOf(scrubberTypeString)
                } catch (e: IllegalArgumentException) {
                    Log.w("MusicPlayerViewModel", "Ukendt scrubber type: $scrubberTypeString, bruger default")
                    ScrubberType.WAVEFORM
                }
                _scrubberType.value = scrubberType
                Log.d("MusicPlayerViewModel", "Indlæst scrubber type: ${scrubberType.name}")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af scrubber type", e)
            }
        }
        
        // Indlæs autoplay setting
        viewModelScope.launch {
            try {
                val isAutoPlayEnabled = readSetting(getApplication(), KEY_AUTOPLAY, true) // Standard til true
                _isAutoPlayEnabled.value = isAutoPlayEnabled
                Log.d("MusicPlayerViewModel", "Indlæst autoplay: $isAutoPlayEnabled")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af autoplay setting", e)
            }
        }
        
        // Indlæs visualizer FPS setting
        viewModelScope.launch {
            try {
                // The stored value is applied as is, with no range check. Only a missing setting
                // gives 30.
                val visualizerFps = readIntSetting(getApplication(), KEY_VISUALIZER_FPS, 30) // Standard 30 FPS
                _visualizerFps.value = visualizerFps
                Log.d("MusicPlayerViewModel", "Indlæst visualizer FPS: $visualizerFps")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af visualizer FPS setting", e)
            }
        }
        
        // Indlæs waveform generation mode setting
        viewModelScope.launch {
            try {
                // The same fallback rule applies as for the scrubber type. An unknown stored name
                // becomes SERVER_WITH_FALLBACK instead of failing.
                val waveformGenerationModeString = readStringSetting(getApplication(), KEY_WAVEFORM_GENERATION_MODE, WaveformGenerationMode.SERVER_WITH_FALLBACK.name)
                val waveformGenerationMode = try {
                    WaveformGenerationMode.valueOf(waveformGenerationModeString)
                } catch (e: IllegalArgumentException) {
                    Log.w("MusicPlayerViewModel", "Ukendt waveform generation mode: $waveformGenerationModeString, bruger default")
                    WaveformGenerationMode.SERVER_WITH_FALLBACK
                }
                _waveformGenerationMode.value = waveformGenerationMode
                Log.d("MusicPlayerViewModel", "Indlæst waveform generation mode: ${waveformGenerationMode.name}")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af waveform generation mode", e)
            }
        }
        
        // Indlæs visualizer settings (altid off ved start)
        viewModelScope.launch {
            try {
                // Visualizer starter altid slukket
                _showVisualizer.value = false
                
                // Only the type and the cover-art background are restored. Visibility is forced
                // off above, and toggleVisualizer never saves it.
                val visualizerTypeString = readStringSetting(getApplication(), KEY_VISUALIZER_TYPE, VisualizerType.SPECTRUM_BARS.name)
                val visualizerType = try {
                    VisualizerType.valueOf(visualizerTypeString)
                } catch (e: IllegalArgumentException) {
                    Log.w("MusicPlayerViewModel", "Ukendt visualizer type: $visualizerTypeString, bruger default")
                    VisualizerType.SPECTRUM_BARS
                }
                _visualizerType.value = visualizerType
                
                val showCoverArtBackground = readSetting(getApplication(), KEY_SHOW_COVER_ART_BACKGROUND, true)
                _showCoverArtBackground.value = showCoverArtBackground
                
                Log.d("MusicPlayerViewModel", "Indlæst visualizer settings: type=${visualizerType.name}, coverArt=$showCoverArtBackground")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af visualizer settings", e)
            }
        }
        
        // Indlæs experimental features setting
        viewModelScope.launch {
            try {
                val experimentalFeaturesEnabled = readSetting(getApplication(), KEY_EXPERIMENTAL_FEATURES, false) // Standard til false
                _experimentalFeaturesEnabled.value = experimentalFeaturesEnabled
                Log.d("MusicPlayerViewModel", "Indlæst experimental features: $experimentalFeaturesEnabled")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af experimental features setting", e)
            }
        }
        
        // Indlæs show sort options setting
        viewModelScope.launch {
            try {
                val showSortOptions = readSetting(getApplication(), KEY_SHOW_SORT_OPTIONS, true) // Standard til true
                _showSortOptions.value = showSortOptions
                Log.d("MusicPlayerViewModel", "Indlæst show sort options: $showSortOptions")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af show sort options setting", e)
            }
        }
        
        // Load notifications
        loadNotifications()
        
        // Observer til waveform generation mode ændringer
        viewModelScope.launch {
            // Collecting a StateFlow delivers the current value first, so this runs once at start.
            // _currentSong is still null then, so nothing is generated until a later mode change
            // arrives while a song is set.
            waveformGenerationMode.collect { newMode ->
                Log.d("MusicPlayerViewModel", "Waveform generation mode ændret til: $newMode")
                
                val currentSong = _currentSong.value
                // Only SERVER_ONLY clears the progress flags. waveformJob and
                // currentGeneratingSongUrl are left untouched here, so the call below skips the
                // song if its run is still registered.
                if (currentSong != null && newMode == WaveformGenerationMode.SERVER_ONLY) {
                    // Skift til server-kun mode - nulstil waveform hvis lokal generering er ved at ske
                    if (_isGeneratingWaveform.value) {
                        Log.d("MusicPlayerViewModel", "Skifter til server-kun mode - nulstiller lokal waveform generering")
                        _isGeneratingWaveform.value = false
                        _waveformGenerationProgress.value = 0f
                    }
                }
                
                // Regenerer waveform hvis der er en aktiv sang
                if (currentSong != null) {
                    Log.d("MusicPlayerViewModel", "Regenererer waveform med ny mode: $newMode")
                    
                    // Generer alternativ waveform data
                    generateWaveformForCasting(currentSong)
                }
            }
        }
        
        // Observer til scrubber type ændringer
        viewModelScope.launch {
            scrubberType.collect { newScrubberType ->
                Log.d("MusicPlayerViewModel", "Scrubber type ændret til: $newScrubberType")
                
                // Generation starts only when switching to WAVEFORM with a song, no data and no
                // run in progress. Switching back while old data is still present does not
                // regenerate.
                val currentSong = _currentSong.value
                
                // Hvis skifter til waveform og der ikke er waveform data endnu, generer det
                if (newScrubberType == ScrubberType.WAVEFORM && currentSong != null && _waveformData.value == null && !_isGeneratingWaveform.value) {
                    Log.d("MusicPlayerViewModel", "Genererer waveform data for scrubber type ændring")
                    generateWaveformForCasting(currentSong)
                }
            }
        }

        // Afbryd igangværende waveform generering ved skift
        viewModelScope.launch { scrubberType.collect(ScrubberTypeCollector(this@MusicPlayerViewModel)) }
        // These collectors subscribe to the same flows as the inline observers above. Each runs in
        // its own coroutine, so a single change reaches all of them with no fixed order between
        // them.
        viewModelScope.launch { waveformGenerationMode.collect(WaveformModeCollector(this@MusicPlayerViewModel)) }
    }

    /**
     * The same id keys the notification calls and navigateToLatestSongs.
     */
    fun getDeviceId(): String = telemetryManager.getDeviceId()

    /**
     * The pair stays until clearAutoUpdateAvailable is called.
     */
    fun setAutoUpdateAvailable(build: Int, url: String) { _autoUpdateAvailable.value = Pair(build, url) }
    fun clearAutoUpdateAvailable() { _autoUpdateAvailable.value = null }

    /**
     * Writes only the flag and sends nothing to the service or Cast. Compare togglePlayPause,
     * which does both.
     */
    fun setPlaying(playing: Boolean) {
        _isPlaying.value = playing
    }

    /**
     * Stores the bytes as given. castCurrentSongToCast later passes this value to the Cast
     * playlist.
     */
    fun updateCoverArt(coverArt: ByteArray?) {
        _coverArt.value = coverArt
    }

    /**
     * This path fills songs through fetchRootSongsFromFeeder.
     */
    fun reloadSongs() {
        // The call returns at once. Progress and errors arrive through isLoading, hasLoadingError
        // and loadingErrorMessage.
        Log.d("MusicPlayerViewModel", "reloadSongs() - henter root-sange via feeder API")
        viewModelScope.launch {
            fetchRootSongsFromFeeder()
        }
    }

    // Funktion til at hente root-sange via feeder API (asynkron)
    suspend fun fetchRootSongsFromFeeder(): Unit =
        withContext(Dispatchers.IO) {
            // The three flags are reset before the request, so the error from an earlier load
            // disappears while this one runs. MutableStateFlow accepts writes from the IO thread.
            _isLoading.value = true
            _hasLoadingError.value = false
            _loadingErrorMessage.value = null

            try {
                val feederRepository = FeederRepository()
                val result = feederRepository.getRootSongs()

                result
                    .onSuccess { songs ->
                        Log.d("MusicPlayerViewModel", "Hentet ${songs.size} root-sange via feeder API")

                        // Opdater songs liste med root-sange
                        _songs.value = songs
                        // The URLs are appended, not replaced. URLs from earlier recursive scans
                        // stay listed.
                        val rootUrls = songs.map { it.url }
                        allMp3Urls = (allMp3Urls + rootUrls).distinct()
                        Log.d("MusicPlayerViewModel", "Tilføjet root-sange til allMp3Urls, total: ${allMp3Urls.size} URLs")

                        // Indlæs favoritter efter sange er hentet
                        loadFavorites()

                        // An empty successful result is treated as an error for the UI. The list
                        // has still been set to empty, and favorites have still been reloaded.
                        if (songs.isEmpty()) {
                            _hasLoadingError.value = true
                            _loadingErrorMessage.value = "Ingen sange fundet i root-mappen"
                        }
                    }.onFailure { exception ->
                        Log.e("MusicPlayerViewModel", "Fejl ved hentning af root-sange", exception)
                        _songs.value = emptyList()
                        _hasLoadingError.value = true
                        _loadingErrorMessage.value = "Kunne ikke forbinde til serveren: ${exception.message}"
                    }
            } finally {
                // The finally block clears the loading flag even when the repository call or the
                // onSuccess block throws. The exception itself is not caught here.
                _isLoading.value = false
            }
        }

    // Sæt sange i afspilleren; deres URLs tilføjes til de eksisterende (append, ikke replace)
    fun updateSongs(newSongs: List<Song>) {
        // For example, allMp3Urls [a, b] plus new songs [b, c] gives [a, b, c], while _songs
        // becomes just [b, c].
        _songs.value = newSongs
        // Gem alle MP3 URLs globalt
        val newUrls = newSongs.map { it.url }
        allMp3Urls = (allMp3Urls + newUrls).distinct() // Tilføj nye URLs til eksisterende
        Log.d("MusicPlayerViewModel", "Added songs: ${newSongs.size} songs, total allMp3Urls: ${allMp3Urls.size} URLs")

        // Opdater afspilningslisten med de sorterede sange
        updateQueueWithSortedSongs()

        // Indlæs favoritter efter sange er opdateret
        loadFavorites()
    }

    // Erstat sange i afspilleren
    fun replaceSongs(newSongs: List<Song>) {
        _songs.value = newSongs
        // Erstat alle MP3 URLs globalt
        allMp3Urls = newSongs.map { it.url }
        Log.d("MusicPlayerViewModel", "Replaced songs: ${newSongs.size} songs, allMp3Urls: ${allMp3Urls.size} URLs")

        // Opdater afspilningslisten med de sorterede sange
        updateQueueWithSortedSongs()

        // Indlæs favoritter efter sange er opdateret
        loadFavorites()
    }

    // Indlæs favoritter fra Room database
    fun loadFavorites() {
        // Each call starts its own collector, which keeps updating _favorites on every database
        // change until viewModelScope is cancelled.
        viewModelScope.launch {
            try {
                // Opening the database happens inside the try, so a failure is only logged and
                // _favorites keeps its last value.
                val db = AppDatabase
                    .getDatabase(getApplication())
                val favoriteDao = db.favoriteSongDao()

                // Hent favoritter
                favoriteDao.getAllFavorites().collect(FavoritesCollector(this@MusicPlayerViewModel))
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af favoritter", e)
            }
        }
    }

    // Indlæs favoritter fra serveren og gem lokalt
    fun loadFavoritesFromServer() {
        viewModelScope.launch {
            try {
                Log.d("MusicPlayerViewModel", "Indlæser favoritter fra serveren...")
                // Each entry is destructured below as (name, url). A null result and an empty
                // result both leave local favorites untouched.
                val serverFavorites = telemetryManager.getServerFavorites()
                
                if (serverFavorites != null && serverFavorites.isNotEmpty()) {
                    Log.d("MusicPlayerViewModel", "Fandt ${serverFavorites.size} favoritter på serveren")
                    val db = AppDatabase.getDatabase(getApplication())
                    val favoriteDao = db.favoriteSongDao()
                    
                    // Slet alle eksisterende favoritter lokalt først
                    val existingFavorites = favoriteDao.getAllFavorites().first()
                    // Every local row is deleted before any insert, so the server list fully
                    // replaces local favorites instead of merging with them.
                    existingFavorites.forEach { favorite ->
                        favoriteDao.deleteFavorite(favorite)
                    }
                    
                    // Indsæt favoritter fra serveren
                    serverFavorites.forEachIndexed { index, (name, url) ->
                        val favoriteSong = FavoriteSong(
                            name = name,
                            url = url,
                            order = index
                        )
                        // order comes from the server list index, so the server order is kept,
                        // starting at 0.
                        favoriteDao.insertFavorite(favoriteSong)
                    }
                    
                    // Opdater favoritter i UI
                    loadFavorites()
                    
                    Log.d("MusicPlayerViewModel", "Favoritter indlæst fra serveren og gemt lokalt")
                } else {
                    Log.d("MusicPlayerViewModel", "Ingen favoritter fundet på serveren")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af favoritter fra serveren", e)
            }
        }
    }

    // === SERVER-SIDE FAVORITTER HÅNDTERING ===
    
    /**
     * Rydder alle favoritter på serveren
     */
    fun clearServerFavorites() {
        viewModelScope.launch {
            try {
                // An empty list is sent through syncFavorites. Local Room favorites and _favorites
                // are not touched.
                Log.d("MusicPlayerViewModel", "Rydder favoritter på serveren...")
                
                // Synkroniser en tom liste til serveren
                telemetryManager.syncFavorites(emptyList())
                
                Log.d("MusicPlayerViewModel", "Favoritter ryddet på serveren")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved rydning af favoritter på serveren", e)
            }
        }
    }
    
    /**
     * Checker om der er favoritter på serveren og viser dialog hvis relevant
     */
    fun checkForServerFavorites() {
        viewModelScope.launch {
            try {
                Log.d("MusicPlayerViewModel", "Tjekker for favoritter på serveren...")
                
                val database = AppDatabase.getDatabase(getApplication())
                val favoriteSongDao = database.favoriteSongDao()
                
                // Tjek om der allerede er lokale favoritter
                val localFavorites = favoriteSongDao.getAllFavorites().first()
                
                // first() takes a single snapshot of the favorites flow. Any local favorite skips
                // the network call entirely, so the dialog can only appear on a device with no
                // favorites.
                if (localFavorites.isNotEmpty()) {
                    Log.d("MusicPlayerViewModel", "Lokale favoritter findes, springer server-tjek over")
                    return@launch
                }
                
                Log.d("MusicPlayerViewModel", "Ingen lokale favoritter fundet, tjekker serveren...")
                
                val serverFavorites = telemetryManager.getServerFavorites()
                
                if (serverFavorites != null && serverFavorites.isNotEmpty()) {
                    Log.d("MusicPlayerViewModel", "Fandt ${serverFavorites.size} favoritter på serveren")
                    // The count is set before the flag, so the dialog already sees the count when
                    // it opens.
                    _serverFavoritesCount.value = serverFavorites.size
                    _showServerFavoritesDialog.value = true
                } else {
                    Log.d("MusicPlayerViewModel", "Ingen favoritter fundet på serveren")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved tjek for server-favoritter", e)
            }
        }
    }
    
    /**
     * Lukker server favorites dialogen
     */
    fun closeServerFavoritesDialog() {
        _showServerFavoritesDialog.value = false
    }
    
    // === FAVORITTER HÅNDTERING ===
    
    fun removeFavorite(song: Song) {
        viewModelScope.launch {
            try {
                val db = AppDatabase.getDatabase(getApplication())
                val dao = db.favoriteSongDao()
                // The row is identified by a FavoriteSong built from name and URL without an
                // order.
                dao.deleteFavorite(FavoriteSong(song.name, song.url))

                // Fjern fra listen og opdater orderIndex
                val updated = _favorites.value.filterNot { it.url == song.url }
                // The remaining favorites are renumbered 0 to n-1 and keyed by name. For example,
                // removing B from [A, B, C] stores A=0 and C=1.
                updated.forEachIndexed { index, s ->
                    dao.updateOrder(s.name, index)
                }
                _favorites.value = updated
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved sletning af favorit", e)
            }
        }
    }
    
    fun cleanupMissingFavorites() {
        viewModelScope.launch {
            try {
                val db = AppDatabase.getDatabase(getApplication())
                val dao = db.favoriteSongDao()
                val currentFavorites = _favorites.value
                
                // The missing flag exists only in memory, set by markFavoriteAsMissing. A fresh
                // list from the database has no entries to clean.
                val missingSongs = currentFavorites.filter { it.missing }
                if (missingSongs.isEmpty()) return@launch
                
                // Fjern alle manglende numre fra databasen
                missingSongs.forEach { missingSong ->
                    dao.deleteFavorite(FavoriteSong(missingSong.name, missingSong.url))
                }
                
                // Opdater listen og orderIndex for de resterende favoritter
                val remainingFavorites = currentFavorites.filterNot { it.missing }
                // The same dense renumbering as in removeFavorite, applied to the survivors in
                // their current order.
                remainingFavorites.forEachIndexed { index, song ->
                    dao.updateOrder(song.name, index)
                }
                _favorites.value = remainingFavorites
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved oprydning af manglende favoritter", e)
            }
        }
    }

    // Add favorites functionality
    fun toggleFavorite(song: Song) {
        viewModelScope.launch {
            try {
                val database = AppDatabase.getDatabase(getApplication())
                val favoriteSongDao = database.favoriteSongDao()
                // The code works on a mutable copy, so _favorites changes only once, at the end.
                val currentFavorites = _favorites.value.toMutableList()

                // Debug: Log when we process songs with &
                if (song.name.contains("&")) {
                    Log.d("MusicPlayerViewModel", "ToggleFavorite for song with &: name='${song.name}', url='${song.url}'")
                }

                // Membership is decided by URL. Two songs with the same name but different URLs
                // count as separate favorites.
                if (currentFavorites.any { it.url == song.url }) {
                    // Fjern fra favoritter
                    currentFavorites.removeAll { it.url == song.url }
                    favoriteSongDao.deleteFavorite(FavoriteSong(song.name, song.url))
                    if (song.name.contains("&")) {
                        Log.d("MusicPlayerViewModel", "Removed from favorites")
                    }
                } else {
                    // Tilfoj til favoritter med næste tilgængelige order
                    val maxOrder = favoriteSongDao.getMaxOrder() ?: -1
                    // A new favorite goes last. For example, no rows gives a null max, then -1,
                    // then order 0. A max of 4 gives order 5.
                    val newOrder = maxOrder + 1
                    favoriteSongDao.insertFavorite(FavoriteSong(song.name, song.url, order = newOrder))
                    currentFavorites.add(song)
                    if (song.name.contains("&")) {
                        Log.d("MusicPlayerViewModel", "Added to favorites with order: $newOrder")
                    }
                }
                // The in-memory list is updated right away, without waiting for a database
                // emission.
                _favorites.value = currentFavorites
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved opdatering af favoritter", e)
            }
        }
    }

    /**
     * Synchronous and only as current as _favorites. Right after toggleFavorite is called, the
     * launched update may not have run yet.
     */
    fun isFavorite(song: Song): Boolean {
        return _favorites.value.any { it.url == song.url }
    }

    // Vis besked overlay (fjerner sig selv efter 3 sekunder)
    fun showMessage(message: String) {
        // Each call schedules its own 3-second clear, and the clear only happens if the text is
        // still the same. For example, with "A" at 0 s and "B" at 2 s, A's timer at 3 s leaves "B"
        // alone, and B's timer clears it at 5 s.
        _messageText.value = message
        viewModelScope.launch {
            delay(3000)
            if (_messageText.value == message) {
                _messageText.value = null
            }
        }
    }

    // Navigation funktioner baseret på sorteret liste
    fun playNextSong() {
        // sortedSongs starts as an empty list. Until the combine has produced a list, the index is
        // -1 and nothing plays.
        val songs = sortedSongs.value
        val currentIndex = songs.indexOfFirst { it.url == _currentSong.value?.url }
        // Nothing happens when there is no current song or when it is not in the sorted list.
        if (currentIndex != -1) {
            // Cirkulær fortsættelse
            val nextIndex = (currentIndex + 1) % songs.size
            val nextSong = songs[nextIndex]
            Log.d("MusicPlayerViewModel", "Next song: ${nextSong.name} (index $nextIndex in sorted list)")
            viewModelScope.launch {
                setCurrentSong(nextSong)
            }
        }
    }

    fun playPreviousSong() {
        val songs = sortedSongs.value
        val currentIndex = songs.indexOfFirst { it.url == _currentSong.value?.url }
        if (currentIndex != -1) {
            // Cirkulær fortsættelse
            val prevIndex = if (currentIndex > 0) currentIndex - 1 else songs.size - 1
            val prevSong = songs[prevIndex]
            Log.d("MusicPlayerViewModel", "Previous song: ${prevSong.name} (index $prevIndex in sorted list)")
            viewModelScope.launch {
                setCurrentSong(prevSong)
            }
        }
    }

    // Reorder favorites (persist new order and update state)
    fun moveFavoriteSong(fromIndex: Int, toIndex: Int) {
        viewModelScope.launch {
            try {
                val db = AppDatabase.getDatabase(getApplication())
                val dao = db.favoriteSongDao()
                val current = _favorites.value.toMutableList()
                // Both indices must be valid for the list before the move. For example, [A, B, C,
                // D] moved from 0 to 2 becomes [B, C, A, D] and stores orders 0 to 3.
                if (fromIndex !in current.indices || toIndex !in current.indices) return@launch
                val moved = current.removeAt(fromIndex)
                current.add(toIndex, moved)
                // persist new order per item
                current.forEachIndexed { idx, s ->
                    dao.updateOrder(s.name, idx)
                }
                _favorites.value = current
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved flytning af favorit", e)
            }
        }
    }

    /**
     * Returns true once the song has been handed to Cast or to the service, and false when the
     * existence check fails or an exception is thrown. A false result leaves the previous current
     * song in place.
     */
    suspend fun setCurrentSong(selectedSong: Song): Boolean {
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
            // Set before any start is confirmed. The local service and Cast are expected to report
            // the real state later.
            _isPlaying.value = true

            // Check if Cast is connected - prioritize Cast playback
            if (_isCastConnected.value || _connectedCastDevice.value != null) {
                // Hvis cast enhed er forbundet men ikke tilsluttet endnu, vent lidt
                if (!_isCastConnected.value && _connectedCastDevice.value != null) {
                    Log.d("MusicPlayerViewModel", "Cast device forbundet, venter på connection callback...")
                    // The loop makes at most 20 checks, 100 ms apart, for about 2 s. If Cast is
                    // still not connected after that, the code falls through to local playback
                    // below.
                    var waitTime = 0L
                    while (!_isCastConnected.value && waitTime < 2000) { // Max 2 sekunder
                        delay(100)
                        waitTime += 100
                    }
                }

                if (_isCastConnected.value) {
                    Log.d("MusicPlayerViewModel", "Cast tilsluttet - sender sang til Cast: ${selectedSong.name}")

                    // Registrer Cast play stop for den forrige sang (hvis der var en)
                    if (castPlayStartTime > 0 && currentCastSongName != null && currentCastSongUrl != selectedSong.url) {
                        // A stop is recorded only when the previous Cast song has a different URL.
                        // castCurrentSongToCast then starts a new record for the selected song.
                        recordCastPlayStop()
                    }

                    // Smart position handling baseret på om det er samme sang
                    val castCurrentMediaInfo = castManager?.getCurrentMediaInfo()
                    // If Cast is already showing this URL, playback resumes at the saved local
                    // position. For example, a song paused locally at 73,000 ms continues from
                    // there. Any other song starts at 0.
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
                    // Cleared after use, so only the first Cast start after a handover sees the
                    // saved position.
                    localPositionBeforeCast = 0L // Reset efter brug

                    // Update Cast queue med aktuel sang
                    val allSongs = songs.value
                    // The index is taken in the unsorted song list, so the Cast queue follows load
                    // order. A song that is not in the list leaves the queue unchanged.
                    val currentIndex = allSongs.indexOfFirst { it.url == selectedSong.url }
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
                // The action and extra names are the protocol with MusicPlayerService. The service
                // must read exactly these strings.
                action = "dk.bravotix.theoutskirtsplayer.action.PLAY"
                putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_URL", selectedSong.url)
                putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_TITLE", selectedSong.name)
            }
            // startService delivers the Intent to the service, starting it if needed, so repeated
            // PLAY intents reach the same service.
            getApplication<Application>().startService(intent)

            // Load lyrics for the new song
            loadLyricsForSong(selectedSong)

            // Generer waveform for casting hvis waveform scrubber er valgt
            if (_scrubberType.value == ScrubberType.WAVEFORM) {
                // A waveform is generated only on this local path. The Cast branch above returns
                // before reaching it.
                generateWaveformForCasting(selectedSong)
            }

            return true
        } catch (e: Exception) {
            // Any exception here, including one from the existence check, returns false. A
            // favorite is flagged as missing even when the song may only have been unreachable.
            Log.e("MusicPlayerViewModel", "Fejl ved afspilning af sang: ${selectedSong.name}", e)
            // Mark as missing hvis det er en favorit og der var en fejl
            if (isFavorite(selectedSong)) {
                markFavoriteAsMissing(selectedSong)
            }
            return false
        }
    }

    /**
     * Inside the coroutine below, song is smart-cast to Song, so overload resolution picks the
     * suspend setCurrentSong(Song), not this one, and there is no recursion.
     */
    fun setCurrentSong(song: Song?) {
        if (song == null) {
            _currentSong.value = null
            _isPlaying.value = false
            Log.d("MusicPlayerViewModel", "Nuværende sang nulstillet")
        } else {
            // Launch coroutine to call the suspend function
            viewModelScope.launch {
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
            // The Cast command follows the flag as it was before the flip, so a pause is sent when
            // the flag says playing.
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
            // PAUSE is sent when playing, and PLAY otherwise. The song extras go only with PLAY,
            // so the service knows which song to resume.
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
            Log.d("MusicPlayerViewModel", "Visualizer allerede $enabled - springer ændring over")
            return
        }

        Log.d("MusicPlayerViewModel", "Ændrer visualizer: ${_showVisualizer.value} -> $enabled")
        // Visibility is kept only in memory and is forced off again at the next start.
        _showVisualizer.value = enabled
    }

    fun setVisualizerType(type: VisualizerType) {
        // The in-memory value changes first. A failed save is only logged, so the choice lasts
        // until the process ends.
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
        // Setting this value also wakes the scrubber-type collectors in init. The URL check below
        // keeps them and this method from starting two runs for the same song.
        _scrubberType.value = type
        viewModelScope.launch {
            try {
                saveStringSetting(getApplication(), KEY_SCRUBBER_TYPE, type.name)
                Log.d("MusicPlayerViewModel", "Scrubber type gemt: ${type.name}")

                if (type == ScrubberType.WAVEFORM) {
                    // A 500 ms pause after a switch to WAVEFORM, before the waveform check below.
                    delay(500)
                }

                if (type == ScrubberType.WAVEFORM && _currentSong.value != null) {
                    val currentSong = _currentSong.value
                    currentSong?.url?.let { songUrl ->
                        if (currentGeneratingSongUrl != songUrl) {
                            Log.d(
                                "MusicPlayerViewModel",
                                "Starter waveform generering efter skifte til waveform scrubber"
                            )
                            // The flags are set before the launch so the UI shows progress at
                            // once. currentGeneratingSongUrl makes generateWaveformForCasting skip
                            // this same URL.
                            _isGeneratingWaveform.value = true
                            _waveformGenerationProgress.value = 0f
                            currentGeneratingSongUrl = songUrl
                            // The job is kept in waveformJob so that generateWaveformForCasting
                            // can cancel it when another song needs a waveform.
                            waveformJob = viewModelScope.launch {
                                generateScrubberWaveform(songUrl)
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
                // The mode is stored through WaveformConfig.setWaveformMode, not through
                // saveStringSetting like the other settings.
                WaveformConfig.setWaveformMode(getApplication(), mode)
                Log.d("MusicPlayerViewModel", "Waveform generation mode gemt: ${mode.name}")

                delay(500)

                // Regeneration follows only with the waveform scrubber. The mode collector in init
                // also reacts to the same change.
                if (_currentSong.value != null && _scrubberType.value == ScrubberType.WAVEFORM) {
                    val currentSong = _currentSong.value
                    currentSong?.let { song ->
                        Log.d(
                            "MusicPlayerViewModel",
                            "Regenererer waveform efter mode skifte til: ${mode.name}"
                        )
                        // Calls the top-level generateWaveformForSong with this view model, not
                        // generateWaveformForCasting.
                        generateWaveformForSong(song, this@MusicPlayerViewModel)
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
        // The two-argument call resolves to the top-level function that takes the view model, not
        // back to this member.
        return@withContext fetchAllMp3sRecursive(onProgress, this@MusicPlayerViewModel)
    }

    suspend fun checkSongExists(songUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Builds a SongExistsCheck for the URL and calls it through its invoke operator on the IO
        // dispatcher.
        SongExistsCheck(songUrl)()
    }

    fun toggleLyrics(enabled: Boolean) {
        _showLyrics.value = enabled
    }

    fun toggleLyricsAutoScroll(enabled: Boolean) {
        _lyricsAutoScroll.value = enabled
    }

    /**
     * Called from both the local and the Cast paths. The state is reset at launch, so a slow
     * earlier load can still finish and overwrite the newer song's lyrics.
     */
    private fun loadLyricsForSong(song: Song) {
        viewModelScope.launch {
            _isLoadingLyrics.value = true
            _hasLyrics.value = false
            _currentLyrics.value = null
            try {
                // The subtitle URL is derived from the song URL by SrtParser, so lyrics exist only
                // where a matching file sits beside the song.
                val srtUrl = SrtParser.getSrtUrlFromSongUrl(song.url)
                Log.d("MusicPlayerViewModel", "Forsøger at loade lyrik fra: $srtUrl")

                val lyrics = SrtParser.parseSrtFromUrl(srtUrl)
                // Null lyrics and lyrics with no lines are both treated as no lyrics.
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
                _isLoadingLyrics.value = false
            }
        }
    }

    fun updateCurrentLyric(currentPositionMs: Long) {
        val lyrics = _currentLyrics.value
        // With no lyrics loaded, the current line becomes null.
        _currentLyric.value = lyrics?.getCurrentLyric(currentPositionMs)
    }

    // Cast setup: creates the cast manager and the device scanner, then starts coroutines that
    // collect their state flows.
    private fun initializeCast() {
        // If either constructor throws, none of the collectors below start. If CastManager
        // succeeded and the scanner failed, castManager stays set but its state is never mirrored
        // into this view model.
        try {
            castManager = CastManager(getApplication())
            castDeviceScanner = CastDeviceScanner(getApplication())

            // The scanner is initialized before its flows are collected below.
            castDeviceScanner?.initialize()

            // Observer Cast State
            viewModelScope.launch {
                // collect suspends until the flow completes, so each flow gets its own coroutine;
                // one shared coroutine would never reach the second collect.
                castManager?.isConnected?.collect(ViewModelCastConnectionCollector(this@MusicPlayerViewModel))
            }

            // Observer Cast Device Name
            viewModelScope.launch {
                castManager?.connectedDeviceName?.collect(CastDeviceNameCollector)
            }

            // Obeserver Cast Devices
            viewModelScope.launch {
                castDeviceScanner?.availableDevices?.collect(CastDevicesCollector(this@MusicPlayerViewModel))
            }

            // Observer scanning state
            viewModelScope.launch {
                castDeviceScanner?.isScanning?.collect(CastScanningCollector(this@MusicPlayerViewModel))
            }

            // Observer initiliazed state
            viewModelScope.launch {
                castManager?.isInitialized?.collect(IsCastInitializedCollector(this@MusicPlayerViewModel))
            }

            // Observer initializing state
            viewModelScope.launch {
                castManager?.isInitializing?.collect(IsCastInitializingCollector(this@MusicPlayerViewModel))
            }

            // Observer scanning errors
            viewModelScope.launch {
                castDeviceScanner?.scanningError?.collect(CastScanningErrorCollector(this@MusicPlayerViewModel))
            }

            // Observer initizlization errors
            viewModelScope.launch {
                castManager?.initializationError?.collect(CastInitializationErrorCollector(this@MusicPlayerViewModel))
            }

            // Observér network connection
            viewModelScope.launch {
                castManager?.isWifiConnected?.collect(WifiConnectedCollector(this@MusicPlayerViewModel))
            }

            // Observer afspilningsposition fra Cast
            viewModelScope.launch {
                // Position is written only while Cast is connected, so cast updates don't
                // overwrite the position of local playback.
                castManager?.currentPosition?.collect(CastPositionCollector(this@MusicPlayerViewModel))
            }

            viewModelScope.launch {
                // Same rule as position: duration from the cast session applies only while Cast is
                // connected.
                castManager?.duration?.collect(CastDurationCollector(this@MusicPlayerViewModel))
            }

            // Each Cast flow gets its own collector object built with this view model, which
            // writes the matching state back.
            viewModelScope.launch {
                castManager?.mediaEnded?.collect(CastPlaylistEndedCollector(this@MusicPlayerViewModel))
            }

            // Placeholder: afspilning anmodet fra Cast
            viewModelScope.launch {
                castManager?.placeholderPlayRequested?.collect(CastPlaceholderPlayCollector(this@MusicPlayerViewModel))
            }

            // Placeholder: next track
            viewModelScope.launch {
                castManager?.skipNextRequested?.collect(CastSkipNextCollector(this@MusicPlayerViewModel))
            }

            // Placeholder: previous track
            viewModelScope.launch {
                castManager?.skipPreviousRequested?.collect(CastSkipPreviousCollector(this@MusicPlayerViewModel))
            }

            // Placeholder: næste sang som fallback
            viewModelScope.launch {
                castManager?.fallbackNextSongRequested?.collect(CastFallbackAutoplayCollector(this@MusicPlayerViewModel))
            }

            // Logged only when every step above succeeded without throwing.
            Log.d("MusicPlayerViewModel", "Cast initialiseret")
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved initialisering af Cast", e)
        }
    }

    // --- Cast API ---
    fun openCastDialog() {
        // Any earlier scan error is cleared as the dialog opens, so a stale error never shows in a
        // fresh dialog.
        _showCastDialog.value = true
        
        // Genstart ikke cast system, brug eksisterende
        _castScanningError.value = null
        
        // Tjek om cast system er klar før scanning
        if (castManager != null && castManager!!.isCastReady()) {
            Log.d("MusicPlayerViewModel", "Cast system klar - starter scanning øjeblikkeligt")
            startCastDeviceScan()
        } else {
            Log.w("MusicPlayerViewModel", "Cast system ikke klar - venter med scanning")
            
            // Start scanning med retry
            viewModelScope.launch {
                var retryCount = 0
                val maxRetries = 3
                
                while (retryCount < maxRetries) {
                    // The waits are 1 s, 2 s and 3 s, so readiness is checked at about 1, 3 and 6
                    // s after opening.
                    delay(1000L * (retryCount + 1)) // 1s, 2s, 3s
                    
                    // Closing the dialog during the waits stops scanning from starting, though the
                    // loop still runs to its end.
                    if (_showCastDialog.value && castManager?.isCastReady() == true) {
                        Log.d("MusicPlayerViewModel", "Cast system klar efter ${retryCount + 1} forsøg - starter scanning")
                        startCastDeviceScan()
                        return@launch
                    }
                    retryCount++
                }
                
                // An error is shown only if the dialog is still open and Cast is still not ready
                // after the last wait.
                if (_showCastDialog.value && castManager?.isCastReady() != true) {
                    Log.e("MusicPlayerViewModel", "Cast system ikke klar efter $maxRetries forsøg")
                    _castScanningError.value = StringManager.getString("cast_system_not_ready_error")
                }
            }
        }
    }
    
    fun closeCastDialog() {
        _showCastDialog.value = false
        // Stop cast device scan
        stopCastDeviceScan()
    }
    
    fun startCastDeviceScan() {
        // Tjek at cast system er klar før scanning
        if (castManager == null || !castManager!!.isCastReady()) {
            // Returns without a UI error when Cast is not ready.
            Log.w("MusicPlayerViewModel", "Cast system ikke klar for scanning")
            // Ingen error visning
            return
        }
        
        // Scanner failures are only logged.
        try {
            castDeviceScanner?.startScanning()
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved start af Cast device scan", e)
            // Ingen error visning
        }
    }
    
    fun stopCastDeviceScan() {
        try {
            castDeviceScanner?.stopScanning()
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved stop af Cast device scan", e)
        }
    }
    
    // Reset Cast systemet
    fun resetCastSystem() {
        Log.d("MusicPlayerViewModel", "Resetter Cast system...")
        
        // Launch i coroutine
        viewModelScope.launch {
            // The order is: stop scanning, reset the manager, then reset the scanner.
            try {
                // Stop al aktivitet først
                stopCastDeviceScan()
                
                // Reset Cast system
                castManager?.resetCastSystem()
                
                // Reset scanner
                castDeviceScanner?.resetScanner()
                
                Log.d("MusicPlayerViewModel", "Cast system reset fuldført")
                
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved reset af Cast system", e)
            }
        }
    }
    
    fun connectToCastDevice(device: CastDevice, currentLocalPosition: Long = 0L) {
        // Connecting runs as a CastDeviceConnector invoked in a coroutine. currentLocalPosition
        // defaults to 0 ms.
        viewModelScope.launch { CastDeviceConnector(device, this@MusicPlayerViewModel, currentLocalPosition)() }
        // Don't stop cast device scan yet - wait until playback starts successfully
    }

    fun disconnectFromCast() {
        try {
            // Gem information om aktuel cast-sang og position før afbrydelse
            val currentCastSong = if (_isCastConnected.value && castManager != null) {
                // The index is checked against the queue size. An index outside the queue gives no
                // song to resume.
                val songIndex = castManager!!.currentSongIndex
                if (songIndex >= 0 && songIndex < castManager!!.songQueue.size) {
                    castManager!!.songQueue[songIndex]
                } else null
            } else null
            
            val castPosition = if (_isCastConnected.value && castManager != null) {
                // Both reads depend on _isCastConnected being true, so they must happen before
                // that flag is cleared below.
                castManager!!.currentPosition.value
            } else 0L
            
            // Record cast play stop before disconnecting
            if (_isCastConnected.value && castPlayStartTime > 0) {
                // The stop is recorded while the device is still connected, so telemetry can
                // include its name.
                recordCastPlayStop()
            }
            
            // The flags are cleared before the resume below, so setCurrentSong and seekTo take the
            // local path instead of Cast.
            castManager?.disconnectFromCast()
            _connectedCastDevice.value = null
            _isCastConnected.value = false
            
            Log.d("MusicPlayerViewModel", "Afbrudt fra Cast-enhed")
            
            // Resume local playback of the cast song at the same position
            if (currentCastSong != null) {
                Log.d("MusicPlayerViewModel", "Resuming local playback: ${currentCastSong.name} at ${castPosition}ms")
                
                viewModelScope.launch {
                    try {
                        // Først sørg for at sangen er i den aktuelle playlist
                        val currentPlaylist = sortedSongs.value
                        // The song must still be in sortedSongs. Otherwise the first song there
                        // plays, from the start.
                        val songExists = currentPlaylist.any { it.url == currentCastSong.url }
                        
                        if (songExists) {
                            // Sangen eksisterer - spil den
                            setCurrentSong(currentCastSong)
                            
                            // Vent lidt for, at sangen er loadet
                            delay(500)
                            // The wait is 500 ms before seeking. A Cast position of 0 skips the
                            // seek.
                            if (castPosition > 0) {
                                seekTo(castPosition)
                            }
                            
                            Log.d("MusicPlayerViewModel", "Successfully resumed: ${currentCastSong.name} at ${castPosition}ms")
                        } else {
                            Log.w("MusicPlayerViewModel", "Cast song no longer exists in current playlist: ${currentCastSong.name}")
                            
                            // Fallback: Spil første sang i aktuel playlist
                            val firstSong = currentPlaylist.firstOrNull()
                            if (firstSong != null) {
                                setCurrentSong(firstSong)
                                Log.d("MusicPlayerViewModel", "Fallback: resumed with first song: ${firstSong.name}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MusicPlayerViewModel", "Failed to resume local playback", e)
                    }
                }
            } else {
                Log.d("MusicPlayerViewModel", "No Cast song to resume - disconnect completed")
            }
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Fejl ved afbrydelse af Cast", e)
        }
    }
    
    // Function to disconnect from cast and close the app
    fun closeApp() {
        Log.d("MusicPlayerViewModel", "Lukker app - stopper casting og service")
        
        // Stop casting if connected
        if (_isCastConnected.value) {
            Log.d("MusicPlayerViewModel", "Stopper casting før app lukning")
            // Disconnecting first records the Cast stop and clears the flags before the service
            // closes.
            disconnectFromCast()
        }
        
        // Send close action til service
        val intent = Intent(getApplication<Application>(), MusicPlayerService::class.java)
        // The service handles the close itself. This view model does not stop its own coroutines
        // here.
        intent.action = "dk.bravotix.theoutskirtsplayer.action.CLOSE_APP"
        getApplication<Application>().startService(intent)
    }
    
    // Recast the given song to the connected cast device
    internal fun castCurrentSongToCast(song: Song, currentLocalPosition: Long = 0L) {
        // Without a connection nothing is loaded and no play record is started.
        if (!_isCastConnected.value) return
        
        viewModelScope.launch {
            try {
                // The song list becomes the Cast queue, from this song at the given position
                val list = songs.value
                val index = list.indexOfFirst { it.url == song.url }
                // A song in the list loads the whole list, starting at its index. A song not in
                // the list loads [song] at index 0, because maxOf turns -1 into 0.
                castManager?.loadPlaylist(if (index >= 0) list else listOf(song), maxOf(index, 0), _coverArt.value, startPosition = currentLocalPosition)
                // These three fields start the telemetry record that recordCastPlayStop closes.
                // They are set only after loadPlaylist returns without throwing.
                castPlayStartTime = System.currentTimeMillis()
                currentCastSongName = song.name
                currentCastSongUrl = song.url
                Log.d("MusicPlayerViewModel", "Song casted successfully to Cast: ${song.name}")
                
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Failed to start casting: ${song.name}", e)
            }
        }
    }

    fun castPlay() {
        if (_isCastConnected.value) {
            // Without a connection, the call does nothing.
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
            // Cast seeks go to the CastManager, and local seeks go to the service as a SEEK intent
            // with the target in milliseconds.
            castManager?.seekTo(positionMs)
        } else {
            // Send seek kommando til MusicPlayerService
            val intent = Intent(getApplication(), MusicPlayerService::class.java)
            intent.action = "dk.bravotix.theoutskirtsplayer.action.SEEK"
            intent.putExtra("dk.bravotix.theoutskirtsplayer.extra.SEEK_POSITION", positionMs)
            getApplication<Application>().startService(intent)
        }
        // The position is written at once in both branches, so the scrubber does not jump back
        // while the seek is in flight.
        _currentPosition.value = positionMs
    }

    // Volume management for Cast

    fun handleCastVolumeChange(direction: Int) {
        if (_isCastConnected.value) {
            // The direction value is passed through unchanged. Nothing happens without a
            // connection.
            castManager?.handleVolumeChange(direction)
        }
    }

    private fun generateWaveformForCasting(song: Song) {
        val songUrl = song.url

        // Tjek om vi allerede genererer waveform for samme sang
        if (currentGeneratingSongUrl == songUrl) {
            // A second request for the same URL returns at once, without cancelling or restarting
            // the run.
            Log.d("MusicPlayerViewModel", "Waveform allerede i gang for samme sang: ${song.name}, springer over")
            return
        }

        Log.d("MusicPlayerViewModel", "Genererer waveform for casting: ${song.name}")

        // Afbryd forrige waveform generering hvis den kører for en anden sang
        currentGeneratingSongUrl?.let { prevUrl ->
            Log.d("MusicPlayerViewModel", "Afbryder Cast waveform generering for: $prevUrl -> starter ny for: $songUrl")
            // The earlier run is cancelled and its data cleared, so a waveform for the previous
            // song never stays on screen.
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

        // The new job replaces waveformJob, so the next song can cancel it.
        waveformJob = viewModelScope.launch {
            var result: WaveformData?
            try {
                result = WaveformConfig.extractWaveform(
                    getApplication(),
                    Uri.parse(songUrl)
                ) { processedChunks, totalChunks ->
                    // Opdater progress mens vi processer
                    val progress = if (totalChunks > 0) processedChunks.toFloat() / totalChunks.toFloat() else 0f
                    // For example, 3 of 12 chunks gives 0.25. A total of 0 gives 0f and avoids a
                    // division by zero.
                    _waveformGenerationProgress.value = progress
                }
                // Kun opdater UI hvis dette stadig er den sang vi processer
                if (currentGeneratingSongUrl == songUrl) {
                    // The result is applied only if no newer song has taken over
                    // currentGeneratingSongUrl. A late result for an old song is dropped.
                    _waveformData.value = result
                    _isGeneratingWaveform.value = false
                    _waveformGenerationProgress.value = 1f
                    currentGeneratingSongUrl = null
                    Log.d("MusicPlayerViewModel", "Waveform genereret til Cast visning: ${song.name}")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved waveform generering til Cast", e)
                // The catch also receives the cancellation of a replaced run. Because
                // currentGeneratingSongUrl already names the new song by then, the new run's flags
                // are left alone.
                if (currentGeneratingSongUrl == songUrl) {
                    _isGeneratingWaveform.value = false
                    _waveformGenerationProgress.value = 0f
                    currentGeneratingSongUrl = null
                }
            }
        }
    }

    override fun onCleared() {
        // Releases Cast resources when the view model is cleared. Coroutines on viewModelScope
        // stop separately.
        super.onCleared()
        castManager?.cleanup()
        castDeviceScanner?.cleanup()
    }

    // Autoplay helpers
    fun setAutoPlayEnabled(enabled: Boolean) {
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
        // The value is not range-checked before it is stored.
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

    internal fun synchronizeUIWithCastPlaylist() {
        viewModelScope.launch {
            try {
                // Without a CastManager, nothing is synced.
                val currentCastManager = castManager ?: return@launch
                val currentIndex = currentCastManager.currentSongIndex
                val castQueue = currentCastManager.songQueue

                // Tjek om vi har en gyldig index
                if (currentIndex >= 0 && currentIndex < castQueue.size) {
                    val castSong = castQueue[currentIndex]
                    Log.d("MusicPlayerViewModel", "Synkroniserer UI med Cast sang: ${castSong.name} (index: $currentIndex)")

                    // Opdater local state til den nye Cast sang
                    _currentSong.value = castSong

                    // Hent cover art til den nye sang
                    var castCoverArt: ByteArray? = null
                    try {
                        // A cover-art failure sets the cover to null and still continues with
                        // lyrics, metadata and the waveform.
                        castCoverArt = coverArtManager.getCoverArt(castSong.url)
                        _coverArt.value = castCoverArt
                    } catch (e: Exception) {
                        Log.e("MusicPlayerViewModel", "Fejl ved hentning af cover art for ny Cast sang", e)
                        _coverArt.value = null
                    }
                    // Load lyrics for the new song
                    loadLyricsForSong(castSong)
                    // Opdater også Cast manager med den nye sang metadata

                    currentCastManager.updateCurrentSongMetadata(castCoverArt, null)

                    // Generer waveform for den nye Cast sang hvis scrubber type er WAVEFORM
                    if (_scrubberType.value == ScrubberType.WAVEFORM) {
                        // Uses the same guarded generation as the local path, so a Cast track
                        // change cancels the old song's run.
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

    fun setShowSortOptions(enabled: Boolean) {
        _showSortOptions.value = enabled
        viewModelScope.launch {
            try {
                saveSetting(getApplication(), KEY_SHOW_SORT_OPTIONS, enabled)
                Log.d("MusicPlayerViewModel", "Show sort options setting gemt: $enabled")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved gemning af show sort options setting", e)
            }
        }
    }

    fun setSortOrder(newSortOrder: SortOrder) {
        // The old value is read before the write, so the switch into RANDOM can be detected below.
        val oldOrder = _sortOrder.value
        _sortOrder.value = newSortOrder
        Log.d("MusicPlayerViewModel", "Sort order changed from $oldOrder to $newSortOrder")

        // If switching to random, clear current order to force new shuffle
        if (newSortOrder == SortOrder.RANDOM && oldOrder != SortOrder.RANDOM) {
            // Emptying the cache here, together with the clearing in the combine for other orders,
            // makes every entry into RANDOM produce a fresh shuffle.
            currentRandomOrder = emptyList()
            Log.d("MusicPlayerViewModel", "Cleared random order for new shuffle")
        }

        // Update queue when sort order changes
        updateQueueWithSortedSongs()
    }

    fun shuffleRandomOrder() {
        if (_sortOrder.value == SortOrder.RANDOM) {
            currentRandomOrder = emptyList()
            // Songs and sort order are unchanged, so without this counter bump the combine would
            // not run again. Without the emptied cache, it would reuse the old order.
            _shuffleTrigger.value = _shuffleTrigger.value + 1
            Log.d("MusicPlayerViewModel", "Manually shuffled random order - trigger incremented to ${_shuffleTrigger.value}")
        }
    }

    private fun updateQueueWithSortedSongs() {
        viewModelScope.launch {
            // Reads the current StateFlow value once. If the combine has not produced a list for
            // the latest change yet, the previous order is used.
            val sortedSongs = sortedSongs.value
            if (sortedSongs.isNotEmpty()) {
                Log.d("MusicPlayerViewModel", "Updating queue with sorted songs: ${sortedSongs.size} songs")

                // Find the index of the current song in the sorted list
                val currentIndex = _currentSong.value?.let { currentSong ->
                    sortedSongs.indexOfFirst { it.url == currentSong.url }
                } ?: -1

                // Update Cast queue if connected and current song found
                if (_isCastConnected.value && currentIndex != -1) {
                    // The Cast queue is updated only while connected and only when the current
                    // song is in the sorted list. Local playback queues are not touched here.
                    castManager?.updateSongQueue(sortedSongs, currentIndex)
                }
                Log.d("MusicPlayerViewModel", "Queue updated with sorted songs, current song index: $currentIndex")
            }
        }
    }

    fun updateRealTimeAudioData(audioData: List<Float>) {
        // Stores the list as given, replacing the previous frame.
        _realTimeAudioData.value = audioData
    }

    /**
     * Ekstraherer mappe fra song URL
     */
    private fun extractFolderFromUrl(url: String): String {
        try {
            // The regex takes the first path segment after the theoutskirtsmp3s folder, with
            // repeated slashes allowed. For example, ".../theoutskirtsmp3s/Rock/a.mp3" gives
            // "Rock".
            val pattern = "/theoutskirtsmp3s/+([^/]+)".toRegex()
            val match = pattern.find(url)
            // A URL without that folder gives "Ukendt mappe". A direct file such as
            // ".../theoutskirtsmp3s/a.mp3" gives "a.mp3", which the dot check turns into
            // "Rod-mappe".
            val folder = match?.groupValues?.get(1) ?: "Ukendt mappe"

            // Et navn med punktum er en fil direkte i rod-mappen
            return if (folder.contains(".")) {
                "Rod-mappe"
            } else {
                folder
            }
        } catch (e: Exception) {
            Log.w("MusicPlayerViewModel", "Kunne ikke udtrække mappe fra URL: $url", e)
            return "Ukendt mappe"
        }
    }

    /**
     * Records a Cast play stop event
     */
    internal fun recordCastPlayStop() {
        try {
            // Sikker check med ekstra validering
            if (castPlayStartTime <= 0 || currentCastSongName == null || currentCastSongUrl == null) {
                // A missing start time, name or URL means no open play record, so nothing is sent
                // and the fields are not reset.
                Log.d("MusicPlayerViewModel", "Springer Cast play stop over - manglende data: " +
                        "startTime=$castPlayStartTime, songName=$currentCastSongName, songUrl=$currentCastSongUrl")
                return
            }
            
            // Whole seconds since the Cast start. For example, 95,400 ms gives 95.
            val duration = ((System.currentTimeMillis() - castPlayStartTime) / 1000).toInt()

            Log.d("MusicPlayerViewModel", "=== CAST PLAY STOP TELEMETRI ===")
            Log.d("MusicPlayerViewModel", "Cast song: $currentCastSongName")
            Log.d("MusicPlayerViewModel", "Cast device: ${_connectedCastDevice.value?.friendlyName ?: "NULL"}")
            Log.d("MusicPlayerViewModel", "Play duration: ${duration}s")

            // Gem lokale værdier for thread-safety
            val songName = currentCastSongName!!
            // Copies are taken because the fields are reset right after the launch below. The
            // coroutine must therefore read only these locals.
            val songUrl = currentCastSongUrl!!
            val deviceName = _connectedCastDevice.value?.friendlyName

            Log.d("MusicPlayerViewModel", "Lokale værdier gemt - songName: $songName, songUrl: $songUrl")

            // Brug coroutine med lokale variabler i stedet for class properties
            viewModelScope.launch {
                try {
                    Log.d("MusicPlayerViewModel", "Starter telemetri registrering...")
                    // A separate TelemetryManager instance is built for this call, not the
                    // telemetryManager field.
                    val telemetryManager = TelemetryManager(getApplication())

                    Log.d("MusicPlayerViewModel", "Udtrækker folder fra URL: $songUrl")

                    // Udtræk mappe fra URL
                    val folder = extractFolderFromUrl(songUrl)

                    // The completion below divides whole seconds of position by whole seconds of
                    // duration and clamps to 0 to 100. For example, position 90,000 ms and
                    // duration 180,000 ms gives 90 / 180 × 100 = 50.
                    Log.d("MusicPlayerViewModel", "Folder udtrukket: $folder")

                    // Beregn completion percentage
                    val completionPercentage = if (_currentDuration.value > 0) {
                        ((_currentPosition.value / 1000).toInt().toFloat() / (_currentDuration.value / 1000) * 100f)
                            .coerceIn(0f, 100f)
                    } else {
                        0f
                    }

                    Log.d("MusicPlayerViewModel", "Completion percentage: ${completionPercentage}%")

                    // The position and duration are read when the coroutine runs, not when the
                    // stop was recorded.
                    telemetryManager.recordPlayEvent(
                        songName = songName,
                        songUrl = songUrl,
                        eventType = "play_stop",
                        playPositionSeconds = (_currentPosition.value / 1000).toInt(),
                        playDurationSeconds = duration,
                        completionPercentage = completionPercentage,
                        castDeviceName = deviceName,
                        folder = folder
                    )
                    Log.d("MusicPlayerViewModel", "Cast play stop telemetri sendt for: $songName")
                } catch (e: Exception) {
                    Log.e("MusicPlayerViewModel", "Fejl ved sending af Cast play stop telemetri", e)
                    Log.e("MusicPlayerViewModel", "Error details: ${e.message}")
                    Log.e("MusicPlayerViewModel", "Stack trace:", e)
                }
            }

            // Reset tracking variabler
            castPlayStartTime = 0
            // The reset happens without waiting for the telemetry coroutine, so a new record can
            // begin at once.
            currentCastSongName = null
            currentCastSongUrl = null

            Log.d("MusicPlayerViewModel", "Cast tracking variabler nulstillet")
            
        } catch (e: Exception) {
            Log.e("MusicPlayerViewModel", "Uventet fejl i recordCastPlayStop", e)
        }
    }

    /**
     * Load notifications for current device
     */
    fun loadNotifications() {
        viewModelScope.launch {
            try {
                val deviceId = telemetryManager.getDeviceId()
                // Read and unread notifications are both fetched, so the list shows history and
                // the count covers only unread ones.
                val notifications = notificationService.getNotifications(deviceId, includeRead = true)
                val unreadCount = notifications.count { !it.isRead }

                _notifications.value = notifications
                _unreadNotificationCount.value = unreadCount
                _hasUnreadNotifications.value = unreadCount > 0

                Log.d("MusicPlayerViewModel", "Loaded ${notifications.size} notifications, $unreadCount unread")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af notifikationer", e)
            }
        }
    }

    /**
     * Open notification dialog
     */
    fun openNotificationDialog() {
        _showNotificationDialog.value = true
    }

    /**
     * Close notification dialog
     */
    fun closeNotificationDialog() {
        _showNotificationDialog.value = false
    }

    /**
     * Markerer en specifik notifikation som læst
     */
    fun markNotificationAsRead(notificationId: Long) {
        viewModelScope.launch {
            try {
                val deviceId = telemetryManager.getDeviceId()
                // Local state changes only when the server confirms. A false result or an
                // exception leaves the list as it was.
                val success = notificationService.markAsRead(deviceId, listOf(notificationId))
                
                if (success) {
                    // Opdater lokal state
                    val updatedNotifications = _notifications.value.map { notification ->
                        if (notification.id == notificationId) {
                            notification.copy(isRead = true)
                        } else {
                            notification
                        }
                    }
                    _notifications.value = updatedNotifications
                    val unreadCount = updatedNotifications.count { !it.isRead }
                    _unreadNotificationCount.value = unreadCount
                    _hasUnreadNotifications.value = unreadCount > 0
                    
                    Log.d("MusicPlayerViewModel", "Marked notification $notificationId as read")
                } else {
                    Log.w("MusicPlayerViewModel", "Failed to mark notification as read on server")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved markering af notifikation som læst", e)
            }
        }
    }
    
    /**
     * Markerer alle notifikationer som læst
     */
    fun markAllNotificationsAsRead() {
        viewModelScope.launch {
            try {
                val deviceId = telemetryManager.getDeviceId()
                // On success every notification is marked read locally, and the count is set to 0
                // without being recounted.
                val success = notificationService.markAllAsRead(deviceId)
                
                if (success) {
                    // Opdater lokal state
                    val updatedNotifications = _notifications.value.map { notification ->
                        notification.copy(isRead = true)
                    }
                    _notifications.value = updatedNotifications
                    _unreadNotificationCount.value = 0
                    _hasUnreadNotifications.value = false
                    
                    Log.d("MusicPlayerViewModel", "Marked all notifications as read")
                } else {
                    Log.w("MusicPlayerViewModel", "Failed to mark all notifications as read on server")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved markering af alle notifikationer som læst", e)
            }
        }
    }
    
    /**
     * Sletter en notifikation
     */
    fun deleteNotification(notificationId: Long) {
        viewModelScope.launch {
            try {
                val deviceId = telemetryManager.getDeviceId()
                // The item is removed locally only after the server confirms, and the unread count
                // is recounted from what remains.
                val success = notificationService.deleteNotification(deviceId, notificationId)
                
                if (success) {
                    // Fjern fra lokal state
                    val updatedNotifications = _notifications.value.filter { it.id != notificationId }
                    _notifications.value = updatedNotifications
                    val unreadCount = updatedNotifications.count { !it.isRead }
                    _unreadNotificationCount.value = unreadCount
                    _hasUnreadNotifications.value = unreadCount > 0
                    
                    Log.d("MusicPlayerViewModel", "Deleted notification $notificationId")
                } else {
                    Log.w("MusicPlayerViewModel", "Failed to delete notification on server")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved sletning af notifikation", e)
            }
        }
    }
    
    /**
     * Svarer på en kommentar
     */
    fun replyToComment(commentId: Long, replyText: String) {
        viewModelScope.launch {
            try {
                val deviceId = telemetryManager.getDeviceId()
                // After a confirmed reply, the whole notification list is reloaded, not patched
                // locally.
                val success = notificationService.replyToComment(deviceId, commentId, replyText)
                
                if (success) {
                    Log.d("MusicPlayerViewModel", "Reply sent to comment $commentId")
                    
                    // Genindlæs notifikationer for at opdatere
                    loadNotifications()
                } else {
                    Log.w("MusicPlayerViewModel", "Failed to send reply to comment")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved svar på kommentar", e)
            }
        }
    }
    

    /**
     * Markerer en favorit som manglende filer
     */
    fun markFavoriteAsMissing(song: Song) {
        // Only the in-memory list changes, and nothing is written to the database. A URL that is
        // not a favorite leaves the list untouched.
        val currentFavorites = _favorites.value.toMutableList()
        val index = currentFavorites.indexOfFirst { it.url == song.url }
        if (index != -1) {
            currentFavorites[index] = currentFavorites[index].copy(missing = true)
            _favorites.value = currentFavorites
            Log.d("MusicPlayerViewModel", "Markerede favorit som manglende: ${song.name}")
        }
    }
    
    /**
     * Tvinger genindlæsning af cover art for den aktuelle sang
     */
    fun forceReloadCoverArt() {
        viewModelScope.launch {
            try {
                // Without a current song, nothing is fetched.
                val currentSong = _currentSong.value ?: return@launch
                Log.d("MusicPlayerViewModel", "Tvinger genindlæsning af cover art for: ${currentSong.name}")
                
                // Tvinger genindlæsning ved at kalde getCoverArt direkte
                val newCoverArt = coverArtManager.getCoverArt(currentSong.url)
                // The fetched value replaces the cover even when it is null.
                _coverArt.value = newCoverArt
                
                Log.d("MusicPlayerViewModel", "Cover art genindlæst: ${newCoverArt != null}")
                
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved genindlæsning af cover art", e)
            }
        }
    }

    /**
     * Records [songs] as the new-tracks baseline that NewTracksNotificationService compares
     * against (the JSON InitNewTracksBaseline stores), then reports it.
     */
    fun initializeBaselineSongs(songs: List<Song>) {
        viewModelScope.launch {
            // Stored as a JSON array of objects such as {"name": …, "url": …, "lastModified": …},
            // one per song and in list order. This overwrites any earlier baseline.
            saveStringSetting(getApplication(), KEY_LAST_CHECKED_SONGS, JSONArray(songs.map { JSONObject().put("name", it.name).put("url", it.url).put("lastModified", it.lastModified) }).toString())
            // The message is reported only after the save has returned.
            showBaselineSetMessage(this@MusicPlayerViewModel, songs)
        }
    }

    /**
     * Navigate to latest songs
     */
    fun navigateToLatestSongs() {
        viewModelScope.launch {
            try {
                Log.d(TAG, "Navigating to latest songs")
                val deviceId = telemetryManager.getDeviceId()
                val repository = FeederRepository()
                // Result.fold is inline, so return@launch inside onSuccess ends the whole
                // coroutine when the list is empty.
                repository.getLatestSongs(deviceId).fold(
                    onSuccess = { latestSongs ->
                        if (latestSongs.isEmpty()) {
                            Log.d(TAG, "No latest songs found")
                            // An empty result leaves the songs and the current song unchanged.
                            return@launch
                        }

                        // Update the songs list
                        _songs.value = latestSongs
                        val song = latestSongs[0]
                        setCurrentSong(song)
                        Log.d(TAG, "Started playing latest song: ${song.name}")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to fetch latest songs", error)
                    }
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error navigating to latest songs", e)
            }
        }
    }

    /**
     * Lets a ViewModelProvider build this view model from a Context. Any other requested class
     * throws IllegalArgumentException.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(MusicPlayerViewModel::class.java)) {
                // The context must be the Application itself. Passing an Activity context makes
                // this cast throw ClassCastException.
                return MusicPlayerViewModel(context as Application) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        /**
         * Used as the log tag by navigateToLatestSongs. The other methods repeat the same text as
         * a literal.
         */
        private const val TAG = "MusicPlayerViewModel"
    }
}
