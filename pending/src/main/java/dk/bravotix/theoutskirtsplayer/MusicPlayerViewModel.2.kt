package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.ui.components.SortOrder
import dk.bravotix.theoutskirtsplayer.ui.components.VisualizerType
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTOPLAY
import dk.bravotix.theoutskirtsplayer.utils.KEY_EXPERIMENTAL_FEATURES
import dk.bravotix.theoutskirtsplayer.utils.KEY_SCRUBBER_TYPE
import dk.bravotix.theoutskirtsplayer.utils.KEY_SHOW_COVER_ART_BACKGROUND
import dk.bravotix.theoutskirtsplayer.utils.KEY_SHOW_SORT_OPTIONS
import dk.bravotix.theoutskirtsplayer.utils.KEY_VISUALIZER_FPS
import dk.bravotix.theoutskirtsplayer.utils.KEY_VISUALIZER_TYPE
import dk.bravotix.theoutskirtsplayer.utils.KEY_WAVEFORM_GENERATION_MODE
import dk.bravotix.theoutskirtsplayer.utils.NotificationService
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.readIntSetting
import dk.bravotix.theoutskirtsplayer.utils.readSetting
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    
    // Server favorites dialog state
    private val _showServerFavoritesDialog = MutableStateFlow(false)
    
    private val _serverFavoritesCount = MutableStateFlow(0)
    
    private val _currentSong = MutableStateFlow<Song?>(null)

    private val _isPlaying = MutableStateFlow(false)

    private val _coverArt = MutableStateFlow<ByteArray?>(null)

    private val _isLoading = MutableStateFlow(false)

    private val _waveformData = MutableStateFlow<WaveformData?>(null)

    private val _isGeneratingWaveform = MutableStateFlow(false)
    
    private val _waveformGenerationProgress = MutableStateFlow(0f)
    

    
    private val _hasLoadingError = MutableStateFlow(false)
    
    private val _loadingErrorMessage = MutableStateFlow<String?>(null)
    
    private val _realTimeAudioData = MutableStateFlow<List<Float>>(emptyList())

    private val _showVisualizer = MutableStateFlow(false) // Standard til off
    private val _visualizerType = MutableStateFlow(VisualizerType.SPECTRUM_BARS) // Standard visualizer type
    private val _showCoverArtBackground = MutableStateFlow(true) // Standard coverart background
    private val _scrubberType = MutableStateFlow(ScrubberType.WAVEFORM) // Standard scrubber type
    private val _waveformGenerationMode = MutableStateFlow(WaveformGenerationMode.SERVER_WITH_FALLBACK) // Standard waveform generation mode
    
    // Lyrics state
    private val _showLyrics = MutableStateFlow(false)
    private val _currentLyrics = MutableStateFlow<LyricData?>(null)
    private val _hasLyrics = MutableStateFlow(false)
    private val _isLoadingLyrics = MutableStateFlow(false)
    
    // Cast state
    private val _isCastConnected = MutableStateFlow(false)
    private val _connectedCastDevice = MutableStateFlow<CastDevice?>(null)
    private val _availableCastDevices = MutableStateFlow<List<CastDevice>>(emptyList())
    private val _isCastScanning = MutableStateFlow(false)
    private val _showCastDialog = MutableStateFlow(false)
    

    private val _currentPosition = MutableStateFlow(0L)
    private val _currentDuration = MutableStateFlow(0L)
    
    /**
     * Plain list, not a flow, so changes here do not notify collectors.
     */
    private var allMp3Urls: List<String> = emptyList()

    
    // Cover art manager
    private val coverArtManager = CoverArtManager(application)
    
    // Telemetry manager
    private val telemetryManager = TelemetryManager(application)
    
    // Notification service
    private val notificationService = NotificationService(application)
    
    // Cast verification state
    private val _isCastInitialized = MutableStateFlow(false)
    private val _isCastInitializing = MutableStateFlow(false)
    private val _castScanningError = MutableStateFlow<String?>(null)
    private val _castInitializationError = MutableStateFlow<String?>(null)
    /**
     * Starts as true, so Wi-Fi-dependent UI is not blocked before the first real check reports.
     */
    private val _isWifiConnected = MutableStateFlow(true) // Start med true
    
    private val _autoUpdateAvailable = MutableStateFlow<Pair<Int, String>?>(null)

    
    // Autoplay setting
    private val _isAutoPlayEnabled = MutableStateFlow(true) // Standard til true
    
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
            SortOrder.LATEST_FIRST -> {
                // Reset random order when switching to other sort modes
                currentRandomOrder = emptyList()
                // Sorting is stable, so songs with equal lastModified keep their order from
                // _songs.
                songs.sortedByDescending { it.lastModified }
            }
            SortOrder.ALPHABETICAL -> {
                // Reset random order when switching to other sort modes
                currentRandomOrder = emptyList()
                songs.sortedBy { it.name }
            }
            // The shuffle happens only when the cached order is empty or no longer matches the
            // song list. A bump of shuffleTrigger re-runs this block but keeps the cached order
            // while both conditions are false.
            SortOrder.RANDOM -> {
                // Only generate new random order if:
                // 1. No order exists yet, OR
                // 2. The song list has changed (different size or different songs)
                val shouldGenerate = currentRandomOrder.isEmpty() || 
                                   currentRandomOrder.size != songs.size ||
                                   !currentRandomOrder.map { it.url }.containsAll(songs.map { it.url })
                
                if (shouldGenerate) {
                    currentRandomOrder = songs.shuffled()
                    Log.d("MusicPlayerViewModel", "Generated new random order: ${currentRandomOrder.take(3).map { it.name }.joinToString()}... [UI and player will use same order]")
                    Log.d("MusicPlayerViewModel", "Random order generation triggered by: shuffleTrigger=$shuffleTrigger, songsChanged=${currentRandomOrder.size != songs.size}")
                } else {
                    Log.d("MusicPlayerViewModel", "Using existing random order: ${currentRandomOrder.take(3).map { it.name }.joinToString()}...")
                }
                // The cached list is returned as is, so the UI and anything else reading
                // currentRandomOrder see the same sequence.
                currentRandomOrder
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // Message dialog state
    private val _messageText = MutableStateFlow<String?>(null)
    
    // Notification state
    private val _notifications = MutableStateFlow<List<Notification>>(emptyList())
    private val _hasUnreadNotifications = MutableStateFlow(false)
    private val _unreadNotificationCount = MutableStateFlow(0)
    private val _showNotificationDialog = MutableStateFlow(false)
    
    // Lyrics auto-scroll state
    private val _lyricsAutoScroll = MutableStateFlow(true)

    
    // URL of the song whose waveform is being generated
    @Volatile
    private var currentGeneratingSongUrl: String? = null
    

    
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
     * Each setting loads in its own coroutine, so a failure in one leaves the others loaded. Until
     * a coroutine finishes, the field defaults above are what collectors see.
     */
    init {
        // Ingen waveform generering ved start
        _isGeneratingWaveform.value = false
        
        // Initialize Cast
        initializeCast()
        
        // Start periodisk cache oprydning (hvert 10. minut) - ikke blocking
        viewModelScope.launch {
            // One try wraps the whole loop, so the first exception from clearCorruptCache ends all
            // later periodic cleanups for this ViewModel.
            try {
                coverArtManager.clearCorruptCache()
                Log.d("MusicPlayerViewModel", "Cache ryddet ved app-start for filer med mellemrum")
                
                // Periodisk opdatering af cache
                while (true) {
                    // 10 * 60 * 1000 = 600000 ms. The delay is cancellable, so the loop stops when
                    // viewModelScope is cancelled.
                    delay(10 * 60 * 1000) // 10 minutter
                    coverArtManager.clearCorruptCache()
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved periodisk cache oprydning", e)
            }
        }
        
        // Registrer enhed hos telemetri-serveren
        viewModelScope.launch {
            // A failed or throwing registration is only logged. It does not block the settings
            // loads or anything else started here.
            try {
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
                val scrubberTypeString = readStringSetting(getApplication(), dk.bravotix.theoutskirtsplayer.utils.KEY_SCRUBBER_TYPE, ScrubberType.WAVEFORM.name)
                // valueOf is case-sensitive and throws for any name not in the enum, such as a
                // stored value from a renamed constant. The default is then used, but it is not
                // written back.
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
            // The visualizer is forced off on every start, whatever was shown before. Only its
            // type and the cover art background are read from settings.
            try {
                // Visualizer starter altid slukket
                _showVisualizer.value = false
                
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
            // StateFlow emits its current value on collect and skips equal values. At start
            // currentSong is null, so nothing is generated, and a stored mode equal to the default
            // never re-emits.
            waveformGenerationMode.collect { newMode ->
                Log.d("MusicPlayerViewModel", "Waveform generation mode ændret til: $newMode")
                
                val currentSong = _currentSong.value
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
                    generateWaveformAsync(currentSong, newMode)
                }
            }
        }
        
        // Observer til scrubber type ændringer
        viewModelScope.launch {
            scrubberType.collect { newScrubberType ->
                Log.d("MusicPlayerViewModel", "Scrubber type ændret til: $newScrubberType")
                
                val currentSong = _currentSong.value
                
                // Hvis skifter til waveform og der ikke er waveform data endnu, generer det
                if (newScrubberType == ScrubberType.WAVEFORM && currentSong != null && _waveformData.value == null && !_isGeneratingWaveform.value) {
                    Log.d("MusicPlayerViewModel", "Genererer waveform data for scrubber type ændring")
                    generateWaveformAsync(currentSong)
                }
            }
        }
    }

}
