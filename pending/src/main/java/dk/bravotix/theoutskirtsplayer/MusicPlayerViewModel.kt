package dk.bravotix.theoutskirtsplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.cast.CastDeviceScanner
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.ui.components.Notification
import dk.bravotix.theoutskirtsplayer.ui.components.ScrubberType
import dk.bravotix.theoutskirtsplayer.ui.components.SortOrder
import dk.bravotix.theoutskirtsplayer.ui.components.VisualizerType
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.NotificationService
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each piece of UI state is a private MutableStateFlow exposed through a read-only StateFlow view,
 * so only this class can write it.
 */
class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    // State flows for UI
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs.asStateFlow()

    private val _favorites = MutableStateFlow<List<Song>>(emptyList())
    val favorites: StateFlow<List<Song>> = _favorites.asStateFlow()

    private val _showServerFavoritesDialog = MutableStateFlow(false)
    val showServerFavoritesDialog: StateFlow<Boolean> = _showServerFavoritesDialog.asStateFlow()
    private val _serverFavoritesCount = MutableStateFlow(0)
    val serverFavoritesCount: StateFlow<Int> = _serverFavoritesCount.asStateFlow()
    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * ByteArray compares by reference, so assigning a new array re-emits even with identical
     * bytes, while changing the current array in place emits nothing.
     */
    private val _coverArt = MutableStateFlow<ByteArray?>(null)
    val coverArt: StateFlow<ByteArray?> = _coverArt.asStateFlow()
    /**
     * Starts true, unlike the other flags, so the first state the UI sees is loading.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _waveformData = MutableStateFlow<WaveformData?>(null)
    private val _isGeneratingWaveform = MutableStateFlow(false)
    /**
     * Progress value, starting at 0f before any generation runs.
     */
    private val _waveformGenerationProgress = MutableStateFlow(0f)
    val waveformData: StateFlow<WaveformData?> = _waveformData.asStateFlow()
    val isGeneratingWaveform: StateFlow<Boolean> = _isGeneratingWaveform.asStateFlow()
    val waveformGenerationProgress: StateFlow<Float> = _waveformGenerationProgress.asStateFlow()

    private val _hasLoadingError = MutableStateFlow(false)
    val hasLoadingError: StateFlow<Boolean> = _hasLoadingError.asStateFlow()
    private val _loadingErrorMessage = MutableStateFlow("")
    val loadingErrorMessage: StateFlow<String> = _loadingErrorMessage.asStateFlow()

    private val _realTimeAudioData = MutableStateFlow<List<Float>>(emptyList())
    val realTimeAudioData: StateFlow<List<Float>> = _realTimeAudioData.asStateFlow()

    private val _showVisualizer = MutableStateFlow(true)
    val showVisualizer: StateFlow<Boolean> = _showVisualizer.asStateFlow()
    private val _visualizerType = MutableStateFlow(VisualizerType.BARS_HORIZONTAL_DEFAULT)
    val visualizerType: StateFlow<VisualizerType> = _visualizerType.asStateFlow()

    private val _showCoverArtBackground = MutableStateFlow(true)
    val showCoverArtBackground: StateFlow<Boolean> = _showCoverArtBackground.asStateFlow()
    private val _scrubberType = MutableStateFlow(ScrubberType.THICK)
    val scrubberType: StateFlow<ScrubberType> = _scrubberType.asStateFlow()
    private val _waveformGenerationMode = MutableStateFlow(WaveformGenerationMode.DEFAULT)
    val waveformGenerationMode: StateFlow<WaveformGenerationMode> = _waveformGenerationMode.asStateFlow()
    private val _showLyrics = MutableStateFlow(false)
    val showLyrics: StateFlow<Boolean> = _showLyrics.asStateFlow()
    /**
     * The fully qualified type is the same LyricData that is imported above.
     */
    private val _currentLyrics = MutableStateFlow<dk.bravotix.theoutskirtsplayer.data.LyricData?>(null)
    val currentLyrics: StateFlow<LyricData?> = _currentLyrics.asStateFlow()

    private val _hasLyrics = MutableStateFlow(false)
    val hasLyrics: StateFlow<Boolean> = _hasLyrics.asStateFlow()
    private val _isLoadingLyrics = MutableStateFlow(false)
    val isLoadingLyrics: StateFlow<Boolean> = _isLoadingLyrics.asStateFlow()

    private val _isCastConnected = MutableStateFlow(false)
    val isCastConnected: StateFlow<Boolean> = _isCastConnected.asStateFlow()
    private val _connectedCastDevice = MutableStateFlow<CastDevice?>(null)
    val connectedCastDevice: StateFlow<CastDevice?> = _connectedCastDevice.asStateFlow()
    private val _availableCastDevices = MutableStateFlow<List<CastDevice>>(emptyList())
    val availableCastDevices: StateFlow<List<CastDevice>> = _availableCastDevices.asStateFlow()
    private val _isCastScanning = MutableStateFlow(false)
    val isCastScanning: StateFlow<Boolean> = _isCastScanning.asStateFlow()
    private val _showCastDialog = MutableStateFlow(false)
    val showCastDialog: StateFlow<Boolean> = _showCastDialog.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    private val _currentDuration = MutableStateFlow(0L)
    val currentDuration: StateFlow<Long> = _currentDuration.asStateFlow()

    // State for the playlist and cover art management
    private var allMp3Urls = mutableListOf<String>()
    /**
     * These vals have no initializer, so the language requires them to be assigned during
     * construction before any use.
     */
    private val coverArtManager: CoverArtManager
    private val telemetryManager: TelemetryManager

    private val notificationService: NotificationService

    private val _isCastInitialized = MutableStateFlow(false)
    val isCastInitialized: StateFlow<Boolean> = _isCastInitialized.asStateFlow()
    private val _isCastInitializing = MutableStateFlow(false)
    val isCastInitializing: StateFlow<Boolean> = _isCastInitializing.asStateFlow()
    private val _castScanningError = MutableStateFlow<String?>(null)
    val castScanningError: StateFlow<String?> = _castScanningError.asStateFlow()
    private val _castInitializationError = MutableStateFlow<String?>(null)
    val castInitializationError: StateFlow<String?> = _castInitializationError.asStateFlow()

    /**
     * Read once when the view model is built; it reflects later network changes only if a new
     * value is assigned.
     */
    private val _isWifiConnected = MutableStateFlow(NetworkUtils.isOnWifi(application))
    val isWifiConnected: StateFlow<Boolean> = _isWifiConnected.asStateFlow()
    /**
     * Null until an update value is assigned.
     */
    private val _autoUpdateAvailable = MutableStateFlow<Pair<Int, String>?>(null)
    val autoUpdateAvailable: StateFlow<Pair<Int, String>?> = _autoUpdateAvailable.asStateFlow()
    private val _isAutoPlayEnabled = MutableStateFlow(true)
    val isAutoPlayEnabled: StateFlow<Boolean> = _isAutoPlayEnabled.asStateFlow()
    private val _visualizerFps = MutableStateFlow(30)
    val visualizerFps: StateFlow<Int> = _visualizerFps.asStateFlow()
    private val _experimentalFeaturesEnabled = MutableStateFlow(false)
    val experimentalFeaturesEnabled: StateFlow<Boolean> = _experimentalFeaturesEnabled.asStateFlow()

    private val _showSortOptions = MutableStateFlow(false)
    val showSortOptions: StateFlow<Boolean> = _showSortOptions.asStateFlow()
    private val _sortOrder = MutableStateFlow(SortOrder.DEFAULT)
    val sortOrder: StateFlow<SortOrder> = _sortOrder.asStateFlow()
    /**
     * Not a flow, so it can be kept across recompositions without emitting.
     */
    private var currentRandomOrder: List<Song> = emptyList()
    /**
     * StateFlow drops a value equal to the current one, so a counter that changes on every shuffle
     * forces a new emission even when nothing else changed.
     */
    private val _shuffleTrigger = MutableStateFlow(0)
    val shuffleTrigger: StateFlow<Int> = _shuffleTrigger.asStateFlow()
    // Song list ordered by the current sort order; assigned during construction
    val sortedSongs: StateFlow<List<Song>>

    private val _messageText = MutableStateFlow("Welcome!")
    val messageText: StateFlow<String> = _messageText.asStateFlow()
    private val _notifications = MutableStateFlow<List<Notification>>(emptyList())
    val notifications: StateFlow<List<Notification>> = _notifications.asStateFlow()
    private val _hasUnreadNotifications = MutableStateFlow(false)
    val hasUnreadNotifications: StateFlow<Boolean> = _hasUnreadNotifications.asStateFlow()
    private val _unreadNotificationCount = MutableStateFlow(0)
    val unreadNotificationCount: StateFlow<Int> = _unreadNotificationCount.asStateFlow()
    private val _showNotificationDialog = MutableStateFlow(false)
    val showNotificationDialog: StateFlow<Boolean> = _showNotificationDialog.asStateFlow()

    /**
     * Null until an analyzer is assigned.
     */
    private var audioAnalyzer: AudioAnalyzer? = null
    /**
     * Reading either lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var castManager: CastManager
    private lateinit var castDeviceScanner: CastDeviceScanner
    /**
     * These public fields are plain vars rather than flows, so writes to them are not observed by
     * the UI.
     */
    var currentCastSongName: String? = null
    var currentCastSongUrl: String? = null
    private var localPositionBeforeCast = 0L

    var castPlayStartTime = 0L

    var currentGeneratingSongUrl: String? = null

    /**
     * Null when no waveform Job is stored; keeping the reference lets the Job be cancelled.
     */
    private var waveformJob: Job? = null

    private val _lyricsAutoScroll = MutableStateFlow(true)
    val lyricsAutoScroll: StateFlow<Boolean> = _lyricsAutoScroll.asStateFlow()

}
