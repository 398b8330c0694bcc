/*
 * Connects the app to a Cast receiver, loads songs, playlists and a placeholder onto it, and
 * exposes playback state as StateFlows. Construction runs initialize(), which gets the shared
 * CastContext, registers a CastSessionListener that calls the handleSession* methods, starts a
 * CoverArtServer and adopts any running session, retrying a failed attempt until three in a row
 * have failed. A started session binds a RemoteMediaClient listener, message callbacks and a
 * position polling job; updateMediaStatus and handleQueueStatusChange turn receiver status into
 * one-shot flags. The app must clear each flag with its reset method before the same event can
 * show again. Load calls return at once while no session exists.
 */
package dk.bravotix.theoutskirtsplayer.cast

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import dk.bravotix.theoutskirtsplayer.LocaleHelper
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.utils.CoverArtServer
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Takes an Android Context and uses it for the shared CastContext, MediaRouter, the connectivity
 * service, the cover art server and telemetry. Every coroutine here runs in one Main-dispatcher
 * scope that no method of this class cancels.
 */
class CastManager(private val context: Context) {

    companion object {
        /**
         * Log tag shared by every log line in this class.
         */
        private const val TAG = "CastManager"

        // Custom Cast receiver ID, also used by CastApplication and the scanner (Google's default
        // media receiver until the custom one's ID is set here)
        const val CUSTOM_RECEIVER_ID = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID
    }

    /**
     * Filled by initialize() from CastContext.getSharedInstance; tryForceRecreateCastContext sets
     * it to null and fetches it again, and the debug helpers only read it.
     */
    private var castContext: CastContext? = null
    /**
     * Taken from castContext during initialize(); while it is null, listener registration, removal
     * and endCurrentSession in disconnectFromCast do nothing.
     */
    private var sessionManager: SessionManager? = null
    /**
     * Set when an existing session is adopted and by handleSessionStarted, and cleared by cleanup,
     * handleSessionEnded and tryForceRecreateCastContext; volume changes and outgoing custom
     * messages go through it.
     */
    private var currentCastSession: CastSession? = null
    /**
     * Each playback command first checks this for null, so every command is skipped without an
     * error while no session is bound.
     */
    private var remoteMediaClient: RemoteMediaClient? = null
    /**
     * Kept so cleanup() can unregister the same listener instance that initialize() added to the
     * session manager.
     */
    private var sessionListener: SessionManagerListener<CastSession>? = null
    /**
     * Remembers the status listener added in handleSessionStarted, so the next session start or
     * cleanup() can remove it from the client it was added to.
     */
    private var remoteMediaClientListener: RemoteMediaClient.Listener? = null
    /**
     * Serves cover art and the app icon as URLs the receiver can fetch; it is created and started
     * in initialize() and stopped in cleanup().
     */
    private var coverArtServer: CoverArtServer? = null
    
    /**
     * True from handleSessionStarted until handleSessionEnded or forceResetCastSystem; the
     * position polling loop keeps running only while it is true.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    /**
     * Friendly name of the connected device; null before any session starts, after a session ends,
     * or when the session reports no device.
     */
    internal val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()
    
    /**
     * Written only by updateMediaStatus; any player state other than PLAYER_STATE_PLAYING, such as
     * buffering or paused, counts as not playing.
     */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    /**
     * Stream position in milliseconds, written by updateMediaStatus from the media status and by
     * the polling loop from the client's estimate every 100 ms.
     */
    internal val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    
    /**
     * Duration in milliseconds; it changes only when the client reports a positive duration, so an
     * unknown duration keeps the last value until a session end sets it to 0.
     */
    internal val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    
    /**
     * Volume in the range 0 to 1 once a session has reported one; 0.5 is only the starting value
     * before any session exists.
     */
    private val _volume = MutableStateFlow(0.5f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    
    /**
     * Raised by updateMediaStatus only when a song finishes at or past the last index of the
     * tracked queue; it is cleared only by resetMediaEndedFlag.
     */
    private val _mediaEnded = MutableStateFlow(false)
    val mediaEnded: StateFlow<Boolean> = _mediaEnded.asStateFlow()
    
    /**
     * True after loadPlaceholderMedia has sent its load; cleared when real content is loaded or
     * when the placeholder finishes playing.
     */
    private val _isPlayingPlaceholder = MutableStateFlow(false)
    val isPlayingPlaceholder: StateFlow<Boolean> = _isPlayingPlaceholder.asStateFlow()
    
    /**
     * Raised when the placeholder goes from not playing to playing, or when it finishes; it tells
     * the app to load the first real song.
     */
    private val _placeholderPlayRequested = MutableStateFlow(false)
    val placeholderPlayRequested: StateFlow<Boolean> = _placeholderPlayRequested.asStateFlow()
    
    /**
     * Raised by a receiver "next" message, by a forward move of the current queue item, or by
     * handleSkipNextFromCast.
     */
    private val _skipNextRequested = MutableStateFlow(false)
    val skipNextRequested: StateFlow<Boolean> = _skipNextRequested.asStateFlow()
    
    /**
     * Raised by a receiver "previous" message, by a backward move of the current queue item, or by
     * handleSkipPreviousFromCast.
     */
    private val _skipPreviousRequested = MutableStateFlow(false)
    val skipPreviousRequested: StateFlow<Boolean> = _skipPreviousRequested.asStateFlow()
    
    /**
     * True while a single song plays because a playlist queueLoad failed; a later successful
     * queueLoad sets it back to false.
     */
    private val _isUsingFallbackAutoplay = MutableStateFlow(false)
    val isUsingFallbackAutoplay: StateFlow<Boolean> = _isUsingFallbackAutoplay.asStateFlow()
    
    /**
     * Raised in fallback mode when the single song finishes, so the app can load the next song
     * itself.
     */
    private val _fallbackNextSongRequested = MutableStateFlow(false)
    val fallbackNextSongRequested: StateFlow<Boolean> = _fallbackNextSongRequested.asStateFlow()
    
    /**
     * Main dispatcher, so launched blocks touch the flows and the Cast SDK on the main thread
     * unless they switch dispatcher themselves.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Handle of the single polling loop; startPositionUpdates cancels any earlier one before it
     * launches a new one.
     */
    private var positionUpdateJob: Job? = null
    
    /**
     * Receives play and pause events from play() and pause().
     */
    internal val telemetryManager = TelemetryManager(context)
    
    // Custom message namespace for sending skip commands
    private val CUSTOM_NAMESPACE = "urn:x-cast:dk.bravotix.theoutskirtsplayer.skip"
    
    // Debug message namespace
    private val DEBUG_NAMESPACE = "urn:x-cast:dk.bravotix.theoutskirtsplayer.debug"
    
    // Queue tracking for skip next/previous
    private var _songQueue: MutableList<Song> = mutableListOf()
    /**
     * A read-only view of the same mutable list, so a caller holding it sees later clears and
     * additions.
     */
    val songQueue: List<Song> get() = _songQueue
    /**
     * Zero-based index into songQueue; it is set by loadPlaylist and updateSongQueue and moved by
     * queue status from the receiver, and it is not checked against the queue size.
     */
    var currentSongIndex: Int = 0
        private set
    
    // Initialization state tracking
    private val _isInitialized = MutableStateFlow(false)
    /**
     * True only after an initialize() attempt has completed every step, including the final
     * one-second wait.
     */
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()
    
    private val _isInitializing = MutableStateFlow(false)
    /**
     * Serves as the guard against overlapping initialize() calls; it is set inside the launched
     * coroutine, not at the call.
     */
    val isInitializing: StateFlow<Boolean> = _isInitializing.asStateFlow()
    
    private val _initializationError = MutableStateFlow<String?>(null)
    /**
     * Holds a message only after the last automatic attempt has failed; resetCastSystem and the
     * start of a new attempt clear it.
     */
    val initializationError: StateFlow<String?> = _initializationError.asStateFlow()
    
    // Job to track ongoing initialization to prevent multiple concurrent initializations
    private var initializationJob: Job? = null
    
    // Counter for initialization attempts (reset ved manuel nulstilling)
    private var initializationAttempts = 0
    /**
     * With 3, the first and second failures each retry after three seconds, and the third sets
     * initializationError and stops until resetCastSystem resets the counter.
     */
    private val maxInitializationAttempts = 3
    
    // WiFi status monitoring
    private val _isWifiConnected = MutableStateFlow(false)
    /**
     * Refreshed every 10 seconds by the loop in init and at the start of each initialize()
     * attempt.
     */
    val isWifiConnected: StateFlow<Boolean> = _isWifiConnected.asStateFlow()
    
    // Rate limiting for repetitive media status logs
    private var lastMediaStatusLog: Long = 0L
    /**
     * Minimum gap between the periodic status log lines in updateMediaStatus.
     */
    private val mediaStatusLogInterval: Long = 5000L // 5 sekunder mellem logs
    


    /**
     * Runs after all the property initializers above it, because Kotlin runs initializers and init
     * blocks in source order, so initialize() finds its flows, counters and scope ready.
     */
    init {
        Log.d(TAG, "CastManager oprettet")
        initialize()
        
        // Start periodisk WiFi status check
        coroutineScope.launch {
            // Loops until the scope is cancelled, which no method of this class does.
            while (true) {
                // The Boolean result is not used here; the call is made for its update of
                // isWifiConnected.
                checkWifiStatus()
                // 10,000 ms gives one check every ten seconds on the main thread.
                delay(10000) // Check hver 10 sekunder
            }
        }
    }
    
    /**
     * Initialiserer Cast funktionalitet sekventielt med automatisk retry ved fejl.
     */
    fun initialize() {
        // Forhindre multiple concurrent initializations
        if (_isInitializing.value) {
            // A second call while an attempt is running is ignored, not queued.
            Log.d(TAG, "Cast initialisering er allerede i gang")
            // The running attempt still retries by itself if it fails.
            return
        }
        
        // Cancel any existing initialization
        initializationJob?.cancel()
        
        // Any earlier job was cancelled just above, so only the newest attempt can write the
        // initialization flags.
        initializationJob = coroutineScope.launch {
        try {
            // Because this flag is set only once the coroutine runs, two calls made in the same
            // main-thread turn both pass the guard; the later one cancels the earlier job before
            // launching its own.
            _isInitializing.value = true
            _initializationError.value = null
            
            Log.d(TAG, "Starter Cast initialisering...")
            
            // Refreshes the WiFi flag before the attempt; a missing WiFi connection does not stop
            // initialization.
            checkWifiStatus()
            // The ID is only logged here; this method does not pass it to CastContext.
            val resolvedApplicationId = getCurrentReceiverID()
            Log.d(TAG, "Initialiserer Cast med receiver ID: $resolvedApplicationId")
            
            // Fixed waits of 500 ms, then 300 ms after cleanup(), come before the context is
            // fetched.
            delay(500)
            
            // Cleanup tidligere initialisering hvis nødvendigt
            cleanup()
            
            // Sekventiel initialisering: Først CastContext
            delay(300)
            
            try {
                // getSharedInstance returns the process-wide CastContext; its exception is logged
                // and rethrown to the outer catch, which counts it as a failed attempt.
                castContext = CastContext.getSharedInstance(context)
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved opsætning af CastContext", e)
                throw e
            }
        
            // A null session manager is turned into an exception so that it too counts as a failed
            // attempt and triggers a retry.
            sessionManager = castContext?.sessionManager
            if (sessionManager == null) {
                throw Exception("SessionManager er null efter CastContext initialisering")
            }
        
            // Opret Cast session listener
            sessionListener = CastSessionListener(this@CastManager)
            
            // Registrer Cast session listener
            sessionListener?.let { listener ->
                sessionManager?.addSessionManagerListener(listener, CastSession::class.java)
            }
            
            // Start Cover Art Server for Cast metadata
            coverArtServer = CoverArtServer(context).also { server ->
                server.start()
            }
            
            // Samle eksisterende Cast session hvis den findes
            currentCastSession = sessionManager?.currentCastSession
            // A session that already exists, for example after the app restarts while casting, is
            // bound as if it had just started, with a listener, callbacks and polling.
            currentCastSession?.let { session ->
                handleSessionStarted(session, "existing_session")
            }
            
            // The attempt waits another second before it reports success, so isCastReady() stays
            // false during that time.
            delay(1000)
            
            // Both flags change together here, so isCastReady() becomes true in one step.
            _isInitialized.value = true
            _isInitializing.value = false
            
            Log.d(TAG, "Cast initialisering fuldført succesfuldt")
            
        } catch (e: CancellationException) {
            // A cancelled attempt (a reset starts a new one) is no failure and uses up no retry.
            throw e
        } catch (e: Exception) {
            // Any non-cancellation exception from the steps above ends up here, including the
            // rethrown CastContext error and the null session manager.
            Log.e(TAG, "Fejl ved Cast initialisering", e)
            _isInitialized.value = false
            _isInitializing.value = false
            // The counter only grows here; only resetCastSystem sets it back to zero.
            initializationAttempts++
            
            val errorMsg = StringManager.getString("cast_initialization_failed")
            // Example: a failure whose exception message is "boom" gives the localized failure
            // text followed by ": boom".
            val fullErrorMsg = "$errorMsg: ${e.message}"
            
            // Example: the first failure leaves the counter at 1 and 1 >= 3 is false, so the
            // attempt waits and retries; at the third failure 3 >= 3 is true.
            if (initializationAttempts >= maxInitializationAttempts) {
                Log.e(TAG, "Max antal initialiserings-forsøg nået ($maxInitializationAttempts). Stopper automatisk retry.")
                // The manual retry text is added only on this final failure, so the UI can ask the
                // user to reset.
                _initializationError.value = fullErrorMsg + "\n\n" + StringManager.getString("cast_manual_retry_required")
                // Returning from the launch skips the retry check below, which would otherwise
                // start yet another attempt.
                return@launch
            }
            
            // The attempt counter in the log is the number of failures so far, not the number of
            // the next attempt.
            Log.d(TAG, "Prøver Cast initialisering igen... (forsøg $initializationAttempts/$maxInitializationAttempts)")
            // The three-second wait runs in the coroutine and does not block the main thread.
            delay(3000) // Længere delay til retry ved fejl
        }
        
        // Auto-retry kun hvis ikke initialiseret endnu
        if (!_isInitialized.value) {
            // Launches a new coroutine; inside it, initialize() cancels the job that made this
            // call, which has no work left, and the attempt counter carries over.
            initialize()
        }
        }
    }
    
    /**
     * Oprydning af Cast ressourcer.
     */
    fun cleanup() {
        // Must run while sessionManager is still set, because only sessionManager can unregister
        // the listener; the castContext and sessionManager fields themselves are kept.
        sessionListener?.let { listener ->
            sessionManager?.removeSessionManagerListener(listener, CastSession::class.java)
        }
        // Runs before remoteMediaClient is cleared below, because after that the listener could no
        // longer be removed from the client it was added to.
        remoteMediaClientListener?.let { remoteMediaClient?.removeListener(it) }
        // State flows such as isConnected are not changed here; only handleSessionEnded and
        // forceResetCastSystem change them.
        currentCastSession = null
        remoteMediaClient = null
        sessionListener = null
        
        // Stop Cover Art Server
        coverArtServer?.stop()
        // The server is null until the next initialize() creates a new one, so cover art URLs are
        // not produced in between.
        coverArtServer = null
    }
    
    /**
     * Nulstiller og geninitialiserer Cast systemet manuelt.
     */
    fun resetCastSystem() {
        // Unlike forceResetCastSystem, this runs at once on the caller's thread and also gives
        // initialization a fresh set of three attempts.
        Log.d(TAG, "Nulstiller Cast system manuelt...")
        // Without this reset, an attempt after three failures would stop again after one more
        // failure.
        initializationAttempts = 0 // Reset retry counter for manual reset
        _initializationError.value = null
        _isInitialized.value = false
        // Clearing this flag lets the initialize() call below get past its guard even while an
        // attempt is running; that call then cancels the running job.
        _isInitializing.value = false
        // initialize() calls cleanup() again inside its coroutine, so resources are released
        // twice; the second call finds the fields already null.
        cleanup()
        initialize()
    }

    /**
     * Binds the given session as the current one: sets the fields and connected state, attaches a
     * throttled status listener, reads the status once, starts polling and registers receiver
     * message callbacks. The sessionId argument is used only in the log.
     */
    internal fun handleSessionStarted(session: CastSession, sessionId: String) {
        Log.d(TAG, "Cast session startet: $sessionId")
        // The listener added for an earlier start (or resume) is removed, so callbacks are not doubled.
        remoteMediaClientListener?.let { remoteMediaClient?.removeListener(it) }
        // Both fields are replaced before the listener is added, so the listener attaches to the
        // new session's client.
        currentCastSession = session
        remoteMediaClient = session.remoteMediaClient
        _isConnected.value = true
        // Null when the session reports no device, which leaves connectedDeviceName empty even
        // though isConnected is true.
        _connectedDeviceName.value = session.castDevice?.friendlyName
        
        // Tilføj listener til RemoteMediaClient for status opdateringer
        remoteMediaClient?.addListener(object : RemoteMediaClient.Listener {
            // Belongs to this listener object, so each session binding starts with its own
            // throttle timestamp.
            private var lastStatusUpdate = 0L
            // Example: a status update at 0 ms is handled, a metadata update at 60 ms is dropped,
            // and one at 150 ms is handled.
            private val minUpdateInterval = 100L // 100ms minimum mellem updates
            
            // The timestamp is taken from the wall clock, so the throttle follows any change of
            // system time.
            override fun onStatusUpdated() {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastStatusUpdate >= minUpdateInterval) {
                    lastStatusUpdate = currentTime
                    updateMediaStatus()
                }
            }
            
            override fun onMetadataUpdated() {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastStatusUpdate >= minUpdateInterval) {
                    lastStatusUpdate = currentTime
                    updateMediaStatus()
                }
            }
            
            // Queue changes are never throttled, so a move of the current item reaches
            // handleQueueStatusChange even during a burst of status updates.
            override fun onQueueStatusUpdated() {
                handleQueueStatusChange()
            }
            
            // The remaining callbacks are not used, and these overrides do nothing.
            override fun onAdBreakStatusUpdated() = Unit
            override fun onPreloadStatusUpdated() = Unit
            override fun onSendingRemoteMediaRequest() = Unit
        }.also { remoteMediaClientListener = it })
        
        // Opdater initial status
        updateMediaStatus()
        
        // Start position update job for real-time updates
        startPositionUpdates()
        
        // Setup custom message listeners for receiver communication
        try {
            // Expects JSON text with an "action" field; "next" and "previous" raise the skip
            // flags, any other action is ignored, and bad JSON or a missing field throws and is
            // only logged.
            session.setMessageReceivedCallbacks(CUSTOM_NAMESPACE, object : Cast.MessageReceivedCallback {
                override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
                    Log.d(TAG, "Custom message modtaget: $message")
                    try {
                        // Throws on text that is not a JSON object; the catch below logs it and
                        // changes no state.
                        val jsonObject = JSONObject(message)
                        val action = jsonObject.getString("action")
                        
                        when (action) {
                            "next" -> {
                                Log.d(TAG, "Skip next kommando modtaget fra receiver")
                                // The flag stays true until resetSkipNextRequestFlag, so a second
                                // "next" message arriving before that produces no new emission.
                                _skipNextRequested.value = true
                            }
                            "previous" -> {
                                Log.d(TAG, "Skip previous kommando modtaget fra receiver")
                                // The flag stays true until resetSkipPreviousRequestFlag, so
                                // repeated "previous" messages merge into one until it is cleared.
                                _skipPreviousRequested.value = true
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Fejl ved parsing af custom message", e)
                    }
                }
            })
            
            // Debug namespace listener
            session.setMessageReceivedCallbacks(DEBUG_NAMESPACE, CastMessageReceiver())
            Log.d(TAG, "Custom message og debug listeners registreret")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved registrering af custom message listener", e)
        }
        
        // Debug log Cast device information for troubleshooting
        Log.e(TAG, "Cast device: ${session.castDevice?.friendlyName} (${session.castDevice?.modelName})")
        // Logged at error level, like the device line above, so it shows with error-only log
        // filters.
        Log.e(TAG, "Cast device IP: ${session.castDevice?.ipAddress}")
    }

    /**
     * Resets connection and playback state and stops polling; the song queue, currentSongIndex and
     * the one-shot flags are left as they are.
     */
    internal fun handleSessionEnded(session: CastSession, error: Int) {
        Log.d(TAG, "Cast session afsluttet: $error")
        currentCastSession = null
        remoteMediaClient = null
        _isConnected.value = false
        _connectedDeviceName.value = null
        _isPlaying.value = false
        // Zero position and duration let observers show an empty progress bar until the next
        // session reports its own values.
        _currentPosition.value = 0
        _duration.value = 0
        
        // Stop position update job
        stopPositionUpdates()
    }

    /**
     * Sets up a resumed session (for one the app finds again after a restart too) as a started one:
     * session fields, connected state, status listener, message callbacks and position updates.
     */
    internal fun handleSessionResumed(session: CastSession, wasSuspended: Boolean) {
        Log.d(TAG, "Cast session genoptaget")
        // The label is used only in the log line.
        handleSessionStarted(session, "resumed_session")
    }

    internal fun handleSessionSuspended(session: CastSession, reason: Int) {
        // Only logs; isConnected and the polling loop keep their values during a suspension.
        Log.d(TAG, "Cast session suspenderet: $reason")
    }

    internal fun handleSessionEnding(session: CastSession) {
        // Only logs; state changes only when the session-ended callback arrives.
        Log.d(TAG, "Cast session afslutter")
    }

    internal fun handleSessionResumeFailed(session: CastSession, error: Int) {
        // Only logs; no flags change, so the previous values remain.
        Log.d(TAG, "Cast session resume fejlede: $error")
    }

    internal fun handleSessionResuming(session: CastSession, sessionId: String) {
        // Only logs.
        Log.d(TAG, "Cast session genoptager: $sessionId")
    }

    /**
     * Only logs; the code becomes the text given below, and connection state is not changed.
     */
    internal fun handleSessionStartFailed(session: CastSession, error: Int) {
        // Fejlkode forklaring
        val errorDescription = when (error) {
            // Each listed code maps to the description this code attaches to it; any other value
            // falls to the else branch and is shown as unknown.
            2151 -> {
                "AUTHENTICATION_FAILED - Authentication failed"
            }
            2152 -> {
                "CANCELED - User canceled connection"
            }
            2153 -> {
                "API_NOT_CONNECTED - Google Play Services not available"
            }
            2154 -> {
                "TIMEOUT - Connection timed out"
            }
            2155 -> {
                "SESSION_ERROR - Connection rejected by Cast device"
            }
            else -> {
                "Unknown error code: $error"
            }
        }
        
        // Device name, model and IP are logged with the code for troubleshooting; the method
        // stores none of them.
        Log.e(TAG, "Cast session start fejlede: $error - $errorDescription")
        Log.e(TAG, "Cast device: ${session.castDevice?.friendlyName} (${session.castDevice?.modelName})")
        Log.e(TAG, "Cast device IP: ${session.castDevice?.ipAddress}")
    }

    internal fun handleSessionStarting(session: CastSession) {
        // Only logs.
        Log.d(TAG, "Cast session starter")
    }

    /**
     * Indlæser og afspiller en sang på Cast-enheden.
     * @param song Sangen der skal afspilles
     * @param coverArt Valgfri cover art data
     * @param autoPlay Om sangen skal afspilles automatisk (default: true)
     */
    fun loadMedia(song: Song, coverArt: ByteArray? = null, @Suppress("UNUSED_PARAMETER") lyrics: LyricData? = null, autoPlay: Boolean = true) {
        // Returns without a log while no session is bound, so the caller gets no sign that nothing
        // was loaded.
        val remoteClient = remoteMediaClient ?: return
        
        try {
            Log.d(TAG, "LoadMedia: ${song.name}")
            
            // Stop eksisterende media session først
            if (remoteClient.hasMediaSession()) {
                Log.d(TAG, "Stopping existing media session in legacy loadMedia")
                remoteClient.stop()
                // Give the Cast device a bit of time to process the stop command
                Thread.sleep(300)
            }
            
            // Only a lowercase ".mp3" suffix is removed from the title: "Song.mp3" becomes "Song",
            // while "Song.MP3" and "Song.flac" stay unchanged.
            val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                putString(MediaMetadata.KEY_TITLE, song.name.removeSuffix(".mp3"))
                // The artist field holds a fixed app name, not the song's artist.
                putString(MediaMetadata.KEY_ARTIST, "The Outskirts Player")
                
                // Tilføj cover art til Cast metadata (folder cover eller fallback til app ikon)
                if (coverArt != null) {
                    val coverArtUrl = coverArtServer?.addCoverArt(song.url, coverArt)
                    if (coverArtUrl != null) {
                        addImage(WebImage(Uri.parse(coverArtUrl)))
                        Log.d(TAG, "Cover art URL tilføjet til Cast metadata: $coverArtUrl")
                    } else {
                        coverArtServer?.addAppIcon()?.let { addImage(WebImage(Uri.parse(it))) }
                        Log.d(TAG, "Bruger fallback ikon for Cast")
                    }
                } else {
                    // Fallback til placeholder/music note ikon hvis ingen cover art
                    coverArtServer?.addAppIcon()?.let { addImage(WebImage(Uri.parse(it))) }
                    Log.d(TAG, "Ingen cover art - bruger app ikon for Cast")
                }
            }
            
            // Ingen ekstra media tracks
            val mediaTracks = mutableListOf<MediaTrack>()
            
            // Determine content type based on file extension
            val contentType = when {
                song.url.endsWith(".mp3", true) -> "audio/mpeg"
                song.url.endsWith(".flac", true) -> "audio/flac"
                song.url.endsWith(".wav", true) -> "audio/wav"
                song.url.endsWith(".ogg", true) -> "audio/ogg"
                song.url.endsWith(".m4a", true) -> "audio/mp4"
                else -> "audio/mpeg"
            }
            
            Log.d(TAG, "Indlæser enkelt sang: ${song.name}")
            Log.d(TAG, "Content type: $contentType")
            
            // The song URL becomes the content ID, which the receiver fetches itself, so it has to
            // be reachable from the Cast device's network.
            val mediaInfo = MediaInfo.Builder(song.url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(mediaMetadata)
                .setMediaTracks(mediaTracks)
                .build()
            
            // Playback starts at position 0; autoPlay decides whether the receiver plays or waits
            // paused.
            val mediaLoadOptions = MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(0)
                .build()
            
            // The returned result is not awaited, so a receiver-side load error shows only through
            // later status updates, not through the catch below.
            remoteClient.load(mediaInfo, mediaLoadOptions)
            Log.d(TAG, "Indlæser sang på Cast-enhed: ${song.name}")
            
            // Reset placeholder state when loading actual content
            _isPlayingPlaceholder.value = false
            _placeholderPlayRequested.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved indlæsning af media på Cast-enhed", e)
        }
    }
    
    /**
     * Indlæser en playlist på Cast-enheden med alle sange.
     * @param songs Liste af alle sange i playlisten
     * @param startIndex Index på den sang der skal starte (default: 0)
     * @param currentSongCoverArt Cover art for nuværende sang (optional)
     * @param currentSongLyrics Lyrics for nuværende sang (optional)
     * @param autoPlay Om sangen skal afspilles automatisk (default: true)
     */
    fun loadPlaylist(
        songs: List<Song>, 
        startIndex: Int = 0, 
        currentSongCoverArt: ByteArray? = null,
        @Suppress("UNUSED_PARAMETER") currentSongLyrics: LyricData? = null,
        autoPlay: Boolean = true,
        startPosition: Long = 0L
    ) {
        // Without a session, or with an empty list, nothing is stopped, loaded or tracked.
        val remoteClient = remoteMediaClient ?: return
        if (songs.isEmpty()) {
            Log.w(TAG, "Kan ikke indlæse tom playlist")
            return
        }
        
        try {
            Log.d(TAG, "Indlæser playlist med ${songs.size} sange, starter på index $startIndex")
            
            // Clean up any existing MediaSession before loading new playlist
            if (remoteClient.hasMediaSession()) {
                Log.d(TAG, "Stopping existing media session before loading playlist")
                remoteClient.stop()
                // Give the Cast device a bit of time to process the stop command
                Thread.sleep(200)
            }
            
            // Byg QueueItems for alle sange
            val queueItems = mutableListOf<MediaQueueItem>()
            // The placeholder the receiver fetches from the cover art server, made once for the list
            val appIconUrl = coverArtServer?.addAppIcon()
            
            // Builds one queue item per song, in list order, so queue index i on the receiver
            // matches songs[i].
            songs.forEachIndexed { index, song ->
                val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                    putString(MediaMetadata.KEY_TITLE, song.name.removeSuffix(".mp3"))
                    putString(MediaMetadata.KEY_ARTIST, "The Outskirts Player")
                    // Album text is one-based: index 0 of five songs gives "Playlist (1/5)".
                    putString(MediaMetadata.KEY_ALBUM_TITLE, "Playlist (${index + 1}/${songs.size})")
                    
                    // Cover art kun til startsangen
                    if (index == startIndex && currentSongCoverArt != null) {
                        val coverArtUrl = coverArtServer?.addCoverArt(song.url, currentSongCoverArt)
                        if (coverArtUrl != null) {
                            addImage(WebImage(Uri.parse(coverArtUrl)))
                            Log.d(TAG, "Cover art tilføjet til startsang: ${song.name}")
                        } else {
                            // appIconUrl was made once before the loop, so every fallback item
                            // points at the same icon URL.
                            appIconUrl?.let { addImage(WebImage(Uri.parse(it))) }
                        }
                    } else {
                        // Fallback til app ikon for alle andre sange i playlisten
                        appIconUrl?.let { addImage(WebImage(Uri.parse(it))) }
                    }
                }
                
                // Ingen ekstra media tracks
                val mediaTracks = mutableListOf<MediaTrack>()
                
                // Determine content type based on file extension
                val contentType = when {
                    song.url.endsWith(".mp3", true) -> "audio/mpeg"
                    song.url.endsWith(".flac", true) -> "audio/flac"
                    song.url.endsWith(".wav", true) -> "audio/wav"
                    song.url.endsWith(".ogg", true) -> "audio/ogg"
                    song.url.endsWith(".m4a", true) -> "audio/mp4"
                    else -> "audio/mpeg"
                }
                
                val mediaInfo = MediaInfo.Builder(song.url)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(contentType)
                    .setMetadata(mediaMetadata)
                    .setMediaTracks(mediaTracks)
                    .build()
                
                // Item IDs are index + 1, so the first song has ID 1; updateMediaStatus maps the
                // current item ID back to an index with getIndexById.
                val queueItem = MediaQueueItem.Builder(mediaInfo)
                    .setItemId(index + 1)
                    .setAutoplay(true)
                    .setPreloadTime(20.0)  // Preload 20 sekunder frem
                    .setStartTime(0.0)     // Start fra begyndelsen
                    .build()
                
                queueItems.add(queueItem)
            }
            
            Log.d(TAG, "Oprettet ${queueItems.size} MediaQueueItems")
            
            // Custom data kan sendes med for debugging
            val customData = JSONObject().apply {
                put("autoplay", autoPlay)
                put("startIndex", startIndex)
            }
            
            // Tjek queue items før queueLoad
            Log.d(TAG, "=== PRE-QUEUELOAD VALIDATION ===")
            // Log of the allowed range; for three items it reads 0-2.
            Log.d(TAG, "startIndex: $startIndex (valid range: 0-${queueItems.size - 1})")
            Log.d(TAG, "queueItems.size: ${queueItems.size}")
            Log.d(TAG, "remoteClient available: ${remoteClient != null}")
            Log.d(TAG, "has media session: ${remoteClient.hasMediaSession()}")
            Log.d(TAG, "cast session connected: ${_isConnected.value}")
            
            // Validate startIndex
            if (startIndex < 0 || startIndex >= queueItems.size) {
                Log.e(TAG, "Ugyldig startIndex ($startIndex) for queue størrelse (${queueItems.size})")
                return
            }
            
            // Validate queue items
            queueItems.forEachIndexed { index, item ->
                if (item.media == null) {
                    Log.e(TAG, "QueueItem[$index] har null media!")
                    return
                }
                Log.d(TAG, "QueueItem[$index] OK:")
                Log.d(TAG, "  - URL: ${item.media!!.contentId}")
                Log.d(TAG, "  - ContentType: ${item.media!!.contentType}")
                Log.d(TAG, "  - StreamType: ${item.media!!.streamType}")
                Log.d(TAG, "  - Title: ${item.media!!.metadata?.getString(MediaMetadata.KEY_TITLE)}")
                Log.d(TAG, "  - Autoplay: ${item.autoplay}")
                Log.d(TAG, "  - PreloadTime: ${item.preloadTime}")
                // An item with a blank URL also stops the whole load before anything is sent.
                if (item.media!!.contentId.isNullOrBlank()) {
                    Log.e(TAG, "QueueItem[$index] har tom eller null URL!")
                    return
                }
            }
            
            Log.d(TAG, "customData: $customData")
            Log.d(TAG, "================================")
            
            // Indlæs hele playlisten med QueueLoad
            val result = remoteClient.queueLoad(
                queueItems.toTypedArray(),
                startIndex,
                MediaStatus.REPEAT_MODE_REPEAT_OFF,
                startPosition,  // Start position (0 = fra begyndelsen)
                customData
            )
            
            Log.d(TAG, "QueueLoad initiated, waiting for result...")
            
            // Runs on the main thread once the receiver answers; the tracking lines below have
            // already run by then.
            result.setResultCallback { queueResult ->
                if (queueResult.status.isSuccess) {
                    // A successful queue load ends any fallback mode left from an earlier failed
                    // load.
                    Log.d(TAG, "QueueLoad lykkedes!")
                    // Nulstil fallback hvis queueLoad lykkedes
                    if (_isUsingFallbackAutoplay.value) {
                        Log.d(TAG, "Nulstiller fallback autoplay - playlist virker nu!")
                        _isUsingFallbackAutoplay.value = false
                    }
                } else {
                    // Only the status code is logged before the fallback starts.
                    Log.e(TAG, "QueueLoad fejlede: ${queueResult.status.statusCode}")
                    
                    // Hvis queueLoad fejler, prøv med enkelt sang
                    if (startIndex < songs.size) {
                        // The fallback plays only the start song; the rest of the list is left to
                        // the app via fallbackNextSongRequested.
                        Log.w(TAG, "Fallback til enkelt sang pga. queueLoad fejl")
                        // The callback runs on the main thread, so the wait suspends instead of blocking it.
                        coroutineScope.launch {
                            try {
                                // A half-second pause before the single-song load.
                                delay(500)
                                // Lyrics are passed as null and the original cover art and
                                // autoPlay are reused.
                                loadSingleSongWithAutoplaySupport(
                                    songs[startIndex],
                                    currentSongCoverArt,
                                    null, // No lyrics support
                                    autoPlay
                                )
                            } catch (e: Exception) {
                                Log.e(TAG, "Fejl ved fallback til enkelt sang", e)
                            }
                        }
                    }
                }
            }
            // Logged right after the request is sent, before the receiver has answered.
            Log.d(TAG, "Playlist indlæst på Cast-enhed med ${songs.size} sange, starter på: ${songs[startIndex].name}")
            
            // Opdater song queue tracking
            _songQueue.clear()
            _songQueue.addAll(songs)
            // Set to the requested start, which the next queue status from the receiver will
            // confirm or move.
            currentSongIndex = startIndex
            
            // Reset placeholder state when loading content
            _isPlayingPlaceholder.value = false
            _placeholderPlayRequested.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved indlæsning af playlist på Cast-enhed", e)
        }
    }
    
    /**
     * Alternative autoplay implementation for enkelt sang (fallback)
     */
    private fun loadSingleSongWithAutoplaySupport(
        song: Song,
        coverArt: ByteArray?,
        @Suppress("UNUSED_PARAMETER") lyrics: LyricData?,
        autoPlay: Boolean
    ) {
        // Loads one song with loadMedia, which stops any current media first, and then switches on
        // fallback mode.
        Log.d(TAG, "Fallback til enkelt sang: ${song.name}")
        // Lyrics are not forwarded; loadMedia does not read them in any case.
        loadMedia(song, coverArt, null, autoPlay)
        
        // Sæt flag for at indikere fallback mode
        _isUsingFallbackAutoplay.value = true
        
        Log.d(TAG, "Fallback autoplay aktiveret")
    }
    
    /**
     * Indlæser placeholder-media når appen starter
     */
    suspend fun loadPlaceholderMedia() {
        // Returns without loading while no session is bound, and the placeholder flags then stay
        // unchanged.
        val remoteClient = remoteMediaClient ?: return
        
        try {
            // Get localized strings
            val isDanish = LocaleHelper.isDanish(context)
            val readyTitle = if (isDanish) StringManager.getString("cast_ready_title") else "Ready to play"
            val readyMessage = if (isDanish) StringManager.getString("cast_ready_message") else "Select a song in the app to start playing"
            val appName = if (isDanish) StringManager.getString("cast_app_name") else "The oUTSKIRTs Player"
            
            // The text fields carry the app name, a subtitle, the ready title and the ready
            // message in the title, subtitle, artist and album slots.
            val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
                // Title = Navn på afspilleren
                putString(MediaMetadata.KEY_TITLE, appName)
                
                // Subtitle = Versionsnummer
                putString(MediaMetadata.KEY_SUBTITLE, "v0.1.0.2 (build 32)")
                
                putString(MediaMetadata.KEY_ARTIST, readyTitle)
                putString(MediaMetadata.KEY_ALBUM_TITLE, readyMessage)
                
                // Tilføj app ikon til Cast metadata via CoverArtServer
                val appIconUrl = coverArtServer?.addAppIcon()
                // Without a cover art server or icon URL the placeholder is shown with no image,
                // and a warning is logged.
                if (appIconUrl != null) {
                    addImage(WebImage(Uri.parse(appIconUrl)))
                    Log.d(TAG, "App ikon tilføjet til Cast metadata: $appIconUrl")
                } else {
                    Log.w(TAG, "Kunne ikke tilføje app ikon til Cast metadata")
                }
            }
            
            // The audio is an inline data URI, so no server is needed for it.
            val mediaInfo = MediaInfo.Builder("data:audio/wav;base64,UklGRnoGAABXQVZFZm10IBAAAAABAAEAQB8AAEAfAAABAAgAZGF0YQoGAACBhYqFbF1fdJivrJBhNjVgodDbq2EcBj+a2/LDciUFLIHO8tiJNwgZaLvt559NEAxQp+PwtmMcBjiR1/LMeSwFJHfH8N2QQAoUXrTp66hVFApGn+DyvGEyBSds0O++gSEIIW/E8+CDPg0X")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/wav")
                .setMetadata(mediaMetadata)
                .build()
            
            // Indlæs uden autoplay - venter på at brugeren klikker play
            val mediaLoadOptions = MediaLoadOptions.Builder()
                .setAutoplay(false)
                .setPlayPosition(0)
                .build()
            
            // The load is sent without waiting for its result; the flags below are set right away.
            remoteClient.load(mediaInfo, mediaLoadOptions)
            Log.d(TAG, "Placeholder-media indlæst på Cast-enhed: $appName")
            
            // Markér at vi afspiller placeholder
            _isPlayingPlaceholder.value = true
            _placeholderPlayRequested.value = false
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved indlæsning af placeholder-media på Cast-enhed", e)
        }
    }
    
    /**
     * Sends play to the receiver if a session is bound, then records a telemetry event using the
     * last known position and duration.
     */
    fun play() {
        remoteMediaClient?.play()
        Log.d(TAG, "Afspil på Cast-enhed")
        
        // Send telemetri
        coroutineScope.launch {
            try {
                Log.d(TAG, "=== CAST PLAY TELEMETRI ===")
                Log.d(TAG, "Cast device: ${_connectedDeviceName.value ?: "NULL"}")
                
                // Get current position and duration from Cast
                val positionSeconds = (_currentPosition.value / 1000).toInt()
                val durationSeconds = (_duration.value / 1000).toInt()
                // Example: 90 s of 180 s gives 50.0; a duration of 0 gives 0.0, which avoids
                // dividing by zero.
                val percentageCompleted = if (durationSeconds > 0) {
                    (positionSeconds.toFloat() / durationSeconds) * 100
                } else 0.0f
                
                // The song fields hold fixed labels, not the playing song; only position, duration
                // and device name vary between events.
                telemetryManager.recordPlayEvent(
                    songName = "Cast Play",
                    songUrl = "cast://play",
                    eventType = "play_start",
                    playPositionSeconds = positionSeconds,
                    durationSeconds = durationSeconds,
                    completionPercentage = percentageCompleted,
                    castDeviceName = _connectedDeviceName.value
                )
                Log.d(TAG, "Cast play telemetri sendt (position: ${positionSeconds}s, duration: ${durationSeconds}s, completion: ${percentageCompleted}%)")
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved sending af Cast play telemetri", e)
            }
        }
    }

    /**
     * Sends pause to the receiver, then records a "play_stop" event computed like the one in
     * play().
     */
    fun pause() {
        remoteMediaClient?.pause()
        Log.d(TAG, "Pause på Cast-enhed")
        
        // Send telemetri
        coroutineScope.launch {
            try {
                Log.d(TAG, "=== CAST PAUSE TELEMETRI ===")
                Log.d(TAG, "Cast device: ${_connectedDeviceName.value ?: "NULL"}")
                
                // Get current position and duration from Cast
                val positionSeconds = (_currentPosition.value / 1000).toInt()
                val durationSeconds = (_duration.value / 1000).toInt()
                val percentageCompleted = if (durationSeconds > 0) {
                    (positionSeconds.toFloat() / durationSeconds) * 100
                } else 0.0f
                
                // Telemetry runs even without a session, so an event can be recorded while nothing
                // was paused.
                telemetryManager.recordPlayEvent(
                    songName = "Cast Pause",
                    songUrl = "cast://pause",
                    eventType = "play_stop",
                    playPositionSeconds = positionSeconds,
                    durationSeconds = durationSeconds,
                    completionPercentage = percentageCompleted,
                    castDeviceName = _connectedDeviceName.value
                )
                Log.d(TAG, "Cast pause telemetri sendt (position: ${positionSeconds}s, duration: ${durationSeconds}s, completion: ${percentageCompleted}%)")
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved sending af Cast pause telemetri", e)
            }
        }
    }
    
    fun stop() {
        // Stop affects the receiver only; the app learns the result through status updates.
        remoteMediaClient?.stop()
        Log.d(TAG, "Stop på Cast-enhed")
    }
    
    fun seekTo(position: Long) {
        Log.d(TAG, "Søger til position: $position")
        // The position is in milliseconds and the seek is only requested; the new position arrives
        // through status updates and polling.
        remoteMediaClient?.seek(position)
    }
    
    fun setVolume(volume: Float) {
        try {
            // Example: 1.3 is sent as 1.0 and -0.2 as 0.0.
            val clampedVolume = volume.coerceIn(0f, 1f)
            val castVolume = clampedVolume.toDouble()
            // Without a session, nothing is sent to a device, but the flow below still changes.
            currentCastSession?.volume = castVolume
            _volume.value = volume
            Log.d(TAG, "Sæt volumen på Cast-enhed: $volume (cast value: $castVolume)")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved ændring af Cast volumen", e)
        }
    }
    
    /**
     * Moves the session volume 0.05 down for -1 or up for 1; any other value writes back the
     * current volume, and nothing happens while not connected.
     */
    fun handleVolumeChange(direction: Int) {
        if (!_isConnected.value) return
        
        try {
            // Without a session the start value is 0.0, and the write below then has no session to
            // reach.
            val currentVolume = currentCastSession?.volume ?: 0.0
            val newVolume = when (direction) {
                -1 -> (currentVolume - 0.05).coerceAtLeast(0.0)
                // Example: 0.50 becomes 0.55; 0.98 becomes 1.0 because of the upper bound.
                1 -> (currentVolume + 0.05).coerceAtMost(1.0)
                else -> currentVolume
            }
            
            currentCastSession?.volume = newVolume
            _volume.value = newVolume.toFloat()
            Log.d(TAG, "Hardware volumen ændret: $currentVolume -> $newVolume")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved hardware volumen ændring", e)
        }
    }
    
    /**
     * Copies the client's media status into the flows and raises the one-shot flags; it is called
     * once per session start and from the throttled listener, and it does nothing while no client
     * is bound or no status exists yet.
     */
    private fun updateMediaStatus() {
        val client = remoteMediaClient ?: return
        
        try {
            val currentTime = System.currentTimeMillis()
            // Log rate limit: at most one header line every five seconds.
            if (currentTime - lastMediaStatusLog >= mediaStatusLogInterval) {
                lastMediaStatusLog = currentTime
                Log.d(TAG, "=== UPDATE MEDIA STATUS === (periodic log)")
            }
            val mediaStatus = client.mediaStatus
            if (mediaStatus != null) {
                // The value from before this update is needed to detect the step from not playing
                // to playing for the placeholder.
                val wasPlaying = _isPlaying.value
                val isCurrentlyPlaying = mediaStatus.playerState == MediaStatus.PLAYER_STATE_PLAYING
                _isPlaying.value = isCurrentlyPlaying
                
                val oldPosition = _currentPosition.value
                // This reported position is overwritten by the polling loop's estimate within
                // about 100 ms.
                _currentPosition.value = mediaStatus.streamPosition
                
                // Log position updates (hver 5. sekund for at undgå spam)
                if (currentTime - lastMediaStatusLog >= mediaStatusLogInterval) {
                    Log.d(TAG, "Media status position update: ${oldPosition}ms -> ${mediaStatus.streamPosition}ms")
                }
                
                // A zero or negative duration, such as before the stream is loaded, leaves the
                // previous duration in place.
                val duration = client.streamDuration
                if (duration > 0) {
                    _duration.value = duration
                }
                
                // Håndter queue status for skip next/previous detection
                mediaStatus.queueData?.let { queueData ->
                    // The playing item's place in the queue; -1 while no item is current.
                    val newIndex = mediaStatus.getIndexById(mediaStatus.currentItemId) ?: -1
                    val queueSize = mediaStatus.queueItems.size
                    
                    Log.d(TAG, "Cast queue status: currentIndex=$newIndex, totalItems=$queueSize")
                    
                    // Any move counts: current 2 to 3 raises skip next, 3 to 1 raises skip
                    // previous, and an automatic advance at the end of a song also counts as a
                    // forward move.
                    if (newIndex >= 0 && newIndex != currentSongIndex) {
                        val oldIndex = currentSongIndex
                        // The index is updated before the flags are raised, so
                        // handleQueueStatusChange then sees no change and does not raise them a
                        // second time.
                        currentSongIndex = newIndex
                        
                        // Baggrundsopgave ved queue skift
                        coroutineScope.launch(Dispatchers.IO) {
                            // getOrNull skips the log when the receiver's index is past the
                            // tracked queue.
                            _songQueue.getOrNull(newIndex)?.let { song ->
                                Log.d(TAG, "Ny Cast sang efter queue skift ($oldIndex -> $newIndex): ${song.name}")
                            }
                            sendSongChangeTelemetry(oldIndex, newIndex)
                        }
                        
                        Log.d(TAG, "Cast queue changed: $oldIndex -> $newIndex")
                        
                                            // Detect skip next/previous gennem queue changes
                    if (newIndex > oldIndex) {
                        Log.d(TAG, "Skip next detected gennem queue")
                        _skipNextRequested.value = true
                    } else if (newIndex < oldIndex) {
                        Log.d(TAG, "Skip previous detected gennem queue")
                        _skipPreviousRequested.value = true
                    }
                    }
                }
                
                // Tjek om placeholder-media er startet afspilning (brugeren har klikket play)
                if (_isPlayingPlaceholder.value && !wasPlaying && isCurrentlyPlaying) {
                    Log.d(TAG, "Placeholder media started playing - user clicked play on Cast device")
                    _placeholderPlayRequested.value = true
                }
                
                // Håndter media completion events (shared logic for alle sange)
                if (mediaStatus.playerState == MediaStatus.PLAYER_STATE_IDLE && 
                    mediaStatus.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    
                    // Check om det er placeholder-media der er færdig
                    if (_isPlayingPlaceholder.value || _placeholderPlayRequested.value) {
                        Log.d(TAG, "Placeholder media finished - triggering first song")
                        _placeholderPlayRequested.value = true
                        _isPlayingPlaceholder.value = false
                    } else if (_isUsingFallbackAutoplay.value) {
                        // Håndter fallback autoplay (shared for alle sange - enkelt og playlist)
                        Log.d(TAG, "Fallback autoplay: Cast media finished")
                        when (mediaStatus.idleReason) {
                            MediaStatus.IDLE_REASON_FINISHED -> {
                                Log.d(TAG, "Enkelt sang finished - trigger næste")
                                // Tells the app to load the next song itself, since a single
                                // loaded song has no queue to advance.
                                _fallbackNextSongRequested.value = true
                            }
                            MediaStatus.IDLE_REASON_CANCELED -> {
                                Log.d(TAG, "Cast media canceled by user")
                            }
                            MediaStatus.IDLE_REASON_INTERRUPTED -> {
                                Log.d(TAG, "Cast media interrupted")
                            }
                            MediaStatus.IDLE_REASON_ERROR -> {
                                Log.w(TAG, "Cast media error - might need to handle")
                            }
                        }
                    } else {
                        // Algemen håndtering for normale sange
                        when (mediaStatus.idleReason) {
                            MediaStatus.IDLE_REASON_FINISHED -> {
                                Log.d(TAG, "Cast media finished - handled automatically by playlist")
                                // Cast SDK håndterer automatisk næste sang i playlisten
                                // Vi behøver ikke trigger mediaEnded event her
                            }
                            MediaStatus.IDLE_REASON_CANCELED -> {
                                Log.d(TAG, "Cast media canceled by user")
                            }
                            MediaStatus.IDLE_REASON_INTERRUPTED -> {
                                Log.d(TAG, "Cast media interrupted")
                            }
                            MediaStatus.IDLE_REASON_ERROR -> {
                                Log.w(TAG, "Cast media error - might need to handle")
                            }
                        }
                        
                        // Kun trigger mediaEnded hvis det er sidste sang i playlisten
                        val queueData = mediaStatus.queueData
                        // Example: with five tracked songs, index 4 satisfies 4 >= 4, so
                        // mediaEnded is raised; with an empty tracked queue, 4 >= -1 also holds.
                        if (queueData != null && currentSongIndex >= _songQueue.size - 1 && 
                            mediaStatus.idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                            Log.d(TAG, "End of playlist reached")
                            _mediaEnded.value = true
                        }
                    }
                }
                
                // Opdater volumen fra Cast session
                currentCastSession?.volume?.let { castVolume ->
                    _volume.value = castVolume.toFloat().coerceIn(0f, 1f)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved opdatering af media status", e)
        }
    }
    
    /**
     * Håndterer queue status ændringer fra RemoteMediaClient.Listener
     */
    private fun handleQueueStatusChange() {
        // Applies the same index change detection as updateMediaStatus, without throttling;
        // whichever runs first updates currentSongIndex, so one move raises one flag.
        val client = remoteMediaClient ?: return
        
        try {
            val mediaStatus = client.mediaStatus
            mediaStatus?.queueData?.let { queueData ->
                val newIndex = mediaStatus.getIndexById(mediaStatus.currentItemId) ?: -1
                
                // Detect skip events baseret på queue index ændring
                if (newIndex != currentSongIndex && newIndex >= 0) {
                    Log.d(TAG, "Queue ændring detekteret: $currentSongIndex -> $newIndex")
                    
                    val oldIndex = currentSongIndex
                    currentSongIndex = newIndex
                    
                    // Detect hvis det var en skip next (forward i queue)
                    if (newIndex > oldIndex) {
                        Log.d(TAG, "Skip next detected gennem queue")
                        _skipNextRequested.value = true
                    }
                    // Detect hvis det var en skip previous (backward i queue)  
                    else if (newIndex < oldIndex) {
                        Log.d(TAG, "Skip previous detected gennem queue")
                        _skipPreviousRequested.value = true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved håndtering af queue status", e)
        }
    }
    
    fun getCurrentMediaInfo(): MediaInfo? {
        // Null while no session is bound or no media is loaded on the receiver.
        return remoteMediaClient?.mediaInfo
    }
    
    fun isMediaLoaded(): Boolean {
        // False when no session is bound.
        return remoteMediaClient?.hasMediaSession() ?: false
    }

    /**
     * Opretter Cast-session til den valgte enhed ved hjælp af MediaRouter.
     */
    fun connectToDevice(device: CastDevice) {
        try {
            Log.d(TAG, "Forsøger at oprette Cast-session med: ${device.friendlyName}")
            
            val mediaRouter = MediaRouter.getInstance(context)
            val routes = mediaRouter.routes
            
            // Find route der matcher den valgte Cast-enhed
            for (route in routes) {
                // Routes that are not Cast devices give no CastDevice, so the comparison fails and
                // they are skipped.
                val routeDevice = CastDevice.getFromBundle(route.extras)
                // Devices are matched by device ID, not by name, so two devices with the same
                // friendly name are kept apart.
                if (routeDevice?.deviceId == device.deviceId) {
                    Log.d(TAG, "Vælger Cast route: ${route.name}")
                    mediaRouter.selectRoute(route)
                    return
                }
            }
            
            // Reached when no current route belongs to the device, for example when discovery has
            // not found it yet.
            Log.w(TAG, "Kunne ikke finde route for Cast-enhed: ${device.friendlyName}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved oprettelse af Cast-session", e)
        }
    }

    fun disconnectFromCast() {
        try {
            Log.d(TAG, "Afbryder Cast-session")
            
            val mediaRouter = MediaRouter.getInstance(context)
            val currentRoute = mediaRouter.selectedRoute
            
            // Hvis vi er på Cast route, skift til default
            if (currentRoute != mediaRouter.defaultRoute) {
                mediaRouter.selectRoute(mediaRouter.defaultRoute)
            }
            
            // The true argument asks the framework to stop casting on the receiver too; the
            // session-ended callback then clears the connection state.
            sessionManager?.endCurrentSession(true)
            
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved afbrydelse af Cast-session", e)
        }
    }
    
    /**
     * Nulstiller media ended flaget
     */
    fun resetMediaEndedFlag() {
        // A StateFlow does not emit a value equal to its current one, so each one-shot flag must
        // be set back to false before its next true can be seen.
        _mediaEnded.value = false
    }
    
    /**
     * Nulstiller placeholder play request flaget
     */
    fun resetPlaceholderPlayRequestFlag() {
        // Clear after loading the first song in answer to a placeholder play.
        _placeholderPlayRequested.value = false
    }
    
    /**
     * Nulstiller skip next request flaget
     */
    fun resetSkipNextRequestFlag() {
        // Clear after handling a skip next, so the next skip can be seen.
        _skipNextRequested.value = false
    }
    
    /**
     * Nulstiller skip previous request flaget
     */
    fun resetSkipPreviousRequestFlag() {
        // Clear after handling a skip previous, so the next one can be seen.
        _skipPreviousRequested.value = false
    }
    
    /**
     * Nulstiller fallback next song request flaget
     */
    fun resetFallbackNextSongRequestFlag() {
        // Clear after loading the next song in fallback mode.
        _fallbackNextSongRequested.value = false
    }

    /**
     * Test connectivity til Cast device
     */
    fun testCastDeviceConnectivity(device: CastDevice): Boolean {
        return try {
            Log.d(TAG, "Testing connectivity til: ${device.friendlyName}")
            Log.d(TAG, "Device model: ${device.modelName}")
            Log.d(TAG, "Device version: ${device.deviceVersion}")
            Log.d(TAG, "Device ID: ${device.deviceId}")
            Log.d(TAG, "Device IP: ${device.ipAddress}")
            
            // Test at device er reachable
            val isReachable = device.ipAddress?.isReachable(5000) ?: false
            Log.d(TAG, "Device reachable: $isReachable")
            
            // Test at Cast framework kan se device
            val castContext = CastContext.getSharedInstance(context)
            val sessionManager = castContext.sessionManager
            // Check if we can get a session manager (indicates Cast framework is ready)
            val hasSessionManager = sessionManager != null
            Log.d(TAG, "Cast framework ready: $hasSessionManager")
            
            isReachable
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved test af Cast connectivity", e)
            false
        }
    }
    
    /**
     * Starter position update job for real-time updates
     */
    private fun startPositionUpdates() {
        // Cancelling first keeps at most one polling loop running.
        stopPositionUpdates() // Stop eventuelle eksisterende job
        
        Log.d(TAG, "Starter position updates job...")
        positionUpdateJob = coroutineScope.launch {
            // The condition is checked once per pass, so after a disconnect the loop ends within
            // one delay.
            while (_isConnected.value) {
                try {
                    remoteMediaClient?.let { client ->
                        if (client.hasMediaSession()) {
                            // An estimate extrapolated between status messages, which keeps the
                            // position moving smoothly while playing.
                            val position = client.approximateStreamPosition
                            val oldPosition = _currentPosition.value
                            _currentPosition.value = position
                            
                            // Log position updates hver 5. sekund for debugging
                            if (position % 5000 < 100) { // Log cirka hver 5 sekunder
                                Log.d(TAG, "Position update: ${oldPosition}ms -> ${position}ms (${position/1000}s) [playing=${_isPlaying.value}]")
                            }
                            
                            // 100 ms between reads while media is loaded, 2,000 ms otherwise.
                            delay(100) // Opdater position med 100ms reduceret intervaller
                        } else {
                            delay(2000) // Tjek sjældnere hvis ingen session
                        }
                    } ?: delay(2000)
                } catch (e: Exception) {
                    // A read error is logged and the loop waits 2 seconds, then tries again.
                    Log.e(TAG, "Fejl ved position opdatering", e)
                    delay(2000)
                }
            }
            Log.d(TAG, "Position updates job afsluttet (connection=${_isConnected.value})")
        }
    }
    
    /**
     * Stopper position update job
     */
    private fun stopPositionUpdates() {
        // The field is cleared, so a later startPositionUpdates launches a new loop.
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }
    
    /**
     * Skip til næste sang i Cast playlisten
     */
    fun skipNext() {
        // The receiver moves the queue; currentSongIndex and the skip flag change only when its
        // status arrives.
        remoteMediaClient?.queueNext(null)
        Log.d(TAG, "Skip til næste sang på Cast-enhed")
    }
    
    /**
     * Skip til forrige sang i Cast playlisten
     */
    fun skipPrevious() {
        // Without a session, nothing is sent, but the log line still appears.
        remoteMediaClient?.queuePrev(null)
        Log.d(TAG, "Skip til forrige sang på Cast-enhed")
    }
    
    /**
     * Opdaterer queue tracking når playlisten ændres
     */
    fun updateSongQueue(songs: List<Song>, currentIndex: Int) {
        _songQueue.clear()
        _songQueue.addAll(songs)
        currentSongIndex = currentIndex
        Log.d(TAG, "Cast song queue opdateret: ${songs.size} sange, current index: $currentIndex")
    }
    
    /**
     * Opdaterer cover art for den nuværende sang på Cast (live opdatering via custom message)
     */
    fun updateCurrentSongMetadata(coverArt: ByteArray?, @Suppress("UNUSED_PARAMETER") lyrics: LyricData?) {
        if (remoteMediaClient == null) return
        
        try {
            // Find den nuværende sang baseret på currentSongIndex
            if (currentSongIndex >= 0 && currentSongIndex < _songQueue.size) {
                val currentSong = _songQueue[currentSongIndex]
                Log.d(TAG, "Opdaterer metadata for nuværende Cast sang: ${currentSong.name}")
                
                if (coverArt != null) {
                    // Opdater cover art på Cast receiver via custom message
                    val coverArtUrl = coverArtServer?.addCoverArt(currentSong.url, coverArt)
                    if (coverArtUrl != null) {
                        sendCoverArtToReceiver(coverArtUrl)
                        Log.d(TAG, "Cover art sendt til receiver: $coverArtUrl")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved opdatering af sang metadata", e)
        }
    }
    
    /**
     * Sender cover art URL til receiver via custom message
     */
    private fun sendCoverArtToReceiver(coverArtUrl: String) {
        // The URL is inserted as is into the JSON text, and the message goes out on the same
        // namespace as the skip messages.
        val message = """{"type": "UPDATE_COVER_ART", "coverArtUrl": "$coverArtUrl"}"""
        sendCustomMessage(message)
    }
    
    /**
     * Håndterer når receiver sender en "skip next" kommando (fra UI knapper)
     */
    fun handleSkipNextFromCast() {
        if (_songQueue.isNotEmpty()) {
            // Example: with four songs, index 3 wraps to 0.
            val nextIndex = (currentSongIndex + 1) % _songQueue.size
            Log.d(TAG, "Skip next detected på Cast - trigger næste sang (index $currentSongIndex -> $nextIndex)")
            _skipNextRequested.value = true
        }
    }
    
    /**
     * Håndterer når receiver sender en "skip previous" kommando (fra UI knapper)
     */
    fun handleSkipPreviousFromCast() {
        if (_songQueue.isNotEmpty()) {
            // Example: with four songs, index 0 wraps to 3.
            val previousIndex = if (currentSongIndex <= 0) _songQueue.size - 1 else currentSongIndex - 1
            Log.d(TAG, "Skip previous detected på Cast - trigger forrige sang (index $currentSongIndex -> $previousIndex)")
            _skipPreviousRequested.value = true
        }
    }
    
    /**
     * Sender skip next kommando til receiver via custom message
     */
    fun sendSkipNextToReceiver() {
        // Outgoing messages use a "type" key, while the incoming callback on this namespace reads
        // "action".
        val message = """{"type": "SKIP_NEXT"}"""
        sendCustomMessage(message)
    }
    
    /**
     * Sender skip previous kommando til receiver via custom message
     */
    fun sendSkipPreviousToReceiver() {
        // Sent on the same namespace as skip next, with the same "type" key.
        val message = """{"type": "SKIP_PREVIOUS"}"""
        sendCustomMessage(message)
    }
    
    /**
     * Helper metode til at sende custom message til receiver
     */
    private fun sendCustomMessage(message: String) {
        try {
            // The returned result is not awaited, so only an exception thrown during the call
            // reaches the catch.
            currentCastSession?.sendMessage(CUSTOM_NAMESPACE, message)
            Log.d(TAG, "Custom message sendt: $message")
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved sending af custom message", e)
        }
    }
    
    /**
     * Returnerer det faste custom receiver ID
     */
    suspend fun getCurrentReceiverID(): String {
        val customReceiverID = CUSTOM_RECEIVER_ID
        Log.d(TAG, "getCurrentReceiverID() - Bruger altid custom receiver: $customReceiverID")
        return customReceiverID
    }
    
    /**
     * Komplet reset og reinitialisering af Cast systemet.
     */
    fun forceResetCastSystem() {
        Log.d(TAG, "Forcerer reset af Cast system...")
        
        // Cancel any ongoing initialization
        initializationJob?.cancel()
        
        coroutineScope.launch {
            try {
                // Stop all ongoing operations
                _isInitializing.value = false
                _isInitialized.value = false
                _isConnected.value = false
                _connectedDeviceName.value = null
                
                // Cleanup eksisterende system
                cleanup()
                
                // Wait for complete cleanup
                delay(2000)
                
                // Restart initialization (auto-retry resumes)
                initialize()
                
                Log.d(TAG, "Cast system reset fuldført")
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved reset af Cast system", e)
            }
        }
    }
    
    /**
     * Nulstiller intern Cast tilstand og henter CastContext igen.
     */
    private fun tryForceRecreateCastContext() {
        try {
            Log.d(TAG, "Forsøger at recreate CastContext med ny receiver ID...")
            // runBlocking is used only to call the suspend getter for this log line, on the
            // caller's thread.
            Log.d(TAG, "Nuværende receiver ID til recreation: ${runBlocking { getCurrentReceiverID() }}")
            
            // Reset internal state
            castContext = null
            sessionManager = null
            currentCastSession = null
            remoteMediaClient = null
            
            // Genopret CastContext
            try {
                // getSharedInstance returns the process-wide instance, so this may be the same
                // object as before.
                castContext = CastContext.getSharedInstance(context)
                Log.d(TAG, "✓ Ny CastContext oprettet (muligvis med samme receiver ID)")
            } catch (e: Exception) {
                Log.w(TAG, "✗ Fejl ved oprettelse af ny CastContext: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved forsøg på recreation af CastContext", e)
        }
    }
    
    /**
     * Utility metode til at sikre Cast er initialiseret før operationer.
     * Returnerer blokkens resultat, eller null hvis Cast ikke er klar eller blokken fejler.
     */
    private fun <T> safeExecute(operation: String, block: () -> T): T? {
        return try {
            if (!_isInitialized.value) {
                Log.w(TAG, "$operation kaldt før Cast er initialiseret")
                return null
            }
            if (_isInitializing.value) {
                Log.w(TAG, "$operation kaldt mens Cast initialiserer")
                return null
            }
            block()
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved $operation", e)
            null
        }
    }
    
    /**
     * Sjekker om Cast systemet er klar til brug.
     */
    fun isCastReady(): Boolean {
        // True only between a completed initialization and the next reset or new attempt.
        return _isInitialized.value && !_isInitializing.value
    }
    
    /**
     * Debug helper til at logge Cast system status.
     */
    suspend fun getDebugInfo(): String {
        return buildString {
            appendLine("=== CastManager Debug Info ===")
            appendLine("Is Initialized: ${_isInitialized.value}")
            appendLine("Is Initializing: ${_isInitializing.value}")
            appendLine("Is Connected: ${_isConnected.value}")
            appendLine("Connected Device: ${_connectedDeviceName.value}")
            appendLine("Receiver Type: Custom (altid)")
            try {
                appendLine("Current Receiver ID: ${getCurrentReceiverID()}")
            } catch (e: Exception) {
                appendLine("Error getting Receiver ID: ${e.message}")
            }
            appendLine("CastContext: ${castContext != null}")
            appendLine("SessionManager: ${sessionManager != null}")
            appendLine("Current Session: ${currentCastSession != null}")
            
            // Log faktiske CastOptions værdier (kun hvis CastContext er initialiseret)
            try {
                // Skipped with no line when castContext is null.
                castContext?.let { context ->
                    val frameworkVersion = context.castOptions?.toString()
                    appendLine("Cast Framework Version: $frameworkVersion")
                    appendLine("Cast State: ${context.castState}")
                }
            } catch (e: Exception) {
                appendLine("Error getting CastContext info: ${e.message}")
            }
            
            appendLine("=== End CastManager Debug ===")
        }
    }
    
    /**
     * Diagnostisk metode til at validere custom receiver deployment
     * Bruger altid custom receiver
     */
    suspend fun validateCustomReceiver(): String {
        return buildString {
            appendLine("=== Custom Receiver Validation ===")
            appendLine("Bruger altid custom receiver: $CUSTOM_RECEIVER_ID")
            try {
                appendLine("✓ Resolved Receiver ID: ${getCurrentReceiverID()}")
                appendLine("Custom receiver deployment checklist:")
                appendLine("- App ID '$CUSTOM_RECEIVER_ID' er published i Google Cast Developer Console")
                appendLine("- Cast Developer Console viser 'Published' status")
                appendLine("- Cast enheder understøtter custom receivers (firmware 1.36+)")
                appendLine("- Custom receiver HTML/CSS/JS deployed til hosting URL")
                appendLine("- Netværksforbindelse mellem app og Cast enheder")
                
                // Log den faktiske Cast receiver ID vi bruger
                try {
                    castContext?.let { context ->
                        val actualReceiverID = context.castOptions?.receiverApplicationId
                        appendLine("CastContext Actual Receiver ID: $actualReceiverID")
                        // Prints true only when the context options were built with the same ID as
                        // the constant.
                        appendLine("✓ Match med custom: ${actualReceiverID == CUSTOM_RECEIVER_ID}")
                    } ?: appendLine("CastContext er null - kan ikke verificere receiver ID")
                } catch (e: Exception) {
                    appendLine("Fejl ved læsning af CastContext receiver ID: ${e.message}")
                }
                
            } catch (e: Exception) {
                appendLine("Error validating receiver: ${e.message}")
            }
            appendLine("=== End Validation ===")
        }
    }
    
    /**
     * Reads the active network's transports; with no active network or no capabilities it returns
     * false without updating the flow, so isWifiConnected keeps its previous value.
     */
    private fun checkWifiStatus(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only the WiFi transport counts, so an Ethernet or mobile connection sets the flag to
        // false.
        val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        _isWifiConnected.value = isWifi
        return isWifi
    }
}
