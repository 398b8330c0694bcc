/*
 * Runs music playback as a bound, sticky Android service around one Media3 ExoPlayer, which
 * onCreate builds together with the audio, queue and media session managers. Notification intents
 * and calls from the bound view model drive playback. The player's listener answers state changes,
 * play/pause flips, position jumps and media item transitions by updating the view model, the
 * media session metadata and the foreground notification. Beside playback it keeps per-song
 * telemetry timers (session start, open play segment, summed play and pause time), resets them on
 * every song change and reads them when play, pause, resume, complete and stop events are recorded
 * on IO coroutines. Every notification update also saves the current song, index, play flag and
 * position to shared preferences, so restoreStateIfNeeded can bring them back without autoplay.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every lateinit manager below is assigned only inside onCreate's player == null branch, so
 * onStartCommand, onDestroy and the public methods assume onCreate has already run.
 */
class MusicPlayerService : Service() {
    
    // Android komponenter
    internal var player: ExoPlayer? = null
    private lateinit var notificationManager: NotificationManager
    private lateinit var mediaSessionManager: MediaSessionManager
    /**
     * Internal visibility lets other code in the same module reach these managers and the
     * telemetry fields below without going through the binder API.
     */
    internal lateinit var audioManager: AudioManager
    internal lateinit var queueManager: QueueManager
    internal lateinit var telemetryManager: TelemetryManager
    /**
     * Only updateAudioAnalyzerState and onDestroy start or stop capturing; setViewModel collects
     * its audioData flow into the current view model.
     */
    val audioAnalyzer = AudioAnalyzer()
    /**
     * SupervisorJob keeps one failing child (telemetry, cover art, tracker) from cancelling its
     * siblings. Launches without an explicit dispatcher run on Main, where the ExoPlayer calls are
     * made. onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    // Service state
    private val binder = MusicBinder()

    internal var viewModel: MusicPlayerViewModel? = null
    /**
     * Together with the equality check in setViewModel, this turns a repeated call with the same
     * view model instance into a no-op.
     */
    private var isViewModelSet = false
    /** Parent of the collectors started for the current view model. */
    private var viewModelJob: Job? = null
    internal var isCastConnected = false
    /**
     * Passed to the activity tracker as the target device and cleared when cast disconnects.
     */
    var connectedCastDeviceName: String? = null
        internal set
    /**
     * Identity of the loaded song. onStartCommand compares an incoming URL with it to choose
     * between resume and a fresh start, and null means nothing is loaded, which
     * restoreStateIfNeeded checks.
     */
    var currentSongUrl: String? = null
        private set
    var currentSongTitle: String? = null
        private set
    /**
     * Folder cache filled by startPlayback and by media item transitions; extractFolderFromUrl
     * returns it when asked about the same URL.
     */
    private var currentSongFolder: String? = null

    // Position/duration tracking
    var currentPosition: Long = 0
        internal set
    /**
     * Can hold the player's negative "unknown" duration before the media is loaded, which is why
     * the copy sent to the view model is clamped to zero.
     */
    var currentDuration: Long = 0
        internal set
    /**
     * Handle of the once-a-second position poller, so a restart can cancel the previous loop
     * first.
     */
    private var positionUpdateJob: Job? = null

    // Telemetry session tracking
    private var playStartTime: Long = 0L
    /**
     * Zero means no telemetry session is active, and pause callbacks are ignored while it is zero.
     */
    internal var sessionStartTime: Long = 0L
    /**
     * Sum in milliseconds of the closed play segments of the current song.
     */
    internal var totalSessionPlayTime: Long = 0L
    /**
     * Non-zero only while paused; a resume adds the gap to totalPauseTime and clears it back to
     * zero.
     */
    private var lastPauseTime: Long = 0L
    internal var totalPauseTime: Long = 0L
    /**
     * Wall-clock start of the open play segment, or zero when no segment is open.
     */
    private var currentPlaySegmentStartTime: Long = 0L
    private var lastEventTime: Long = 0L
    /**
     * Set on STATE_ENDED. While true, the pause branch records no pause event and startPlayback
     * records no stop event for the finished song.
     */
    private var hasCompletedNaturally = false

    // Data for previous song
    internal var previousSongUrl: String? = null
    internal var previousSongTitle: String? = null
    internal var previousPlayStartTime: Long = 0L
    internal var previousSongPosition: Long = 0L
    internal var previousSongDuration: Long = 0L
    internal var previousSessionPlayTime: Long = 0L

    // Autoplay setting
    internal var isAutoPlayEnabled = true
    
    // Cover art cache for notifikationer
    var currentCoverArt: ByteArray? = null
        internal set


    
    /**
     * Hands back the service instance itself, so bound clients in the same process call its public
     * methods directly.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicPlayerService = this@MusicPlayerService
    }
    
    /**
     * Every bind receives the same binder.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    
    /**
     * The notification channel is created before any startForeground call in updateNotification
     * needs it. The ExoPlayer must exist before the managers, since each manager is built around
     * it.
     */
    override fun onCreate() {
        super.onCreate()
        telemetryManager = TelemetryManager(this)
        notificationManager = NotificationManager(this)
        notificationManager.createNotificationChannel()
        
        // Initialiser player hvis den ikke allerede eksisterer
        if (player == null) {
            val exoPlayer = ExoPlayer.Builder(this).build()
            Log.d("MusicPlayerService", "Media3 ExoPlayer initialiseret")
            
            // Initialiser manager klasser
            audioManager = AudioManager(this, exoPlayer)
            queueManager = QueueManager(exoPlayer)
            // At this point viewModel is still null, so the session starts with a null cast
            // manager until setViewModel supplies one.
            mediaSessionManager = MediaSessionManager(this, exoPlayer, viewModel?.castManager)
            mediaSessionManager.initialize()
            
            // Set initial volume
            exoPlayer.volume = audioManager.getCurrentVolume()
            
            // Tilføj listener for playback state ændringer
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    Log.d("MusicPlayerService", "Playback state changed to: $playbackState")
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Log.d("MusicPlayerService", "Player er inaktiv")
                        }
                        Player.STATE_BUFFERING -> {
                            Log.d("MusicPlayerService", "Player bufferer")
                        }
                        // startPositionUpdates cancels any earlier poller first, so repeated READY
                        // states still leave one polling loop.
                        Player.STATE_READY -> {
                            Log.d("MusicPlayerService", "Player er klar")
                            startPositionUpdates()
                            updateMediaSessionMetadata()
                            updateNotification()
                        }
                        // Closes the open segment and adds it to the total. For example, a segment
                        // opened at 10_000 ms and ended at 190_000 ms adds 180_000 ms before the
                        // complete event is recorded with that increment.
                        Player.STATE_ENDED -> {
                            Log.d("MusicPlayerService", "Afspilning afsluttet")
                            hasCompletedNaturally = true
                            val incrementalTime = stopCurrentPlaySegment()
                            totalSessionPlayTime += incrementalTime
                            Log.d("MusicPlayerService", "Debug STATE_ENDED - final incremental time: ${incrementalTime}ms")
                            Log.d("MusicPlayerService", "Debug STATE_ENDED - total session time: ${totalSessionPlayTime}ms")
                            recordPlayCompleteEvent(incrementalTime)
                            
                            // Check autoplay setting before playing next song
                            if (isAutoPlayEnabled) {
                                Log.d("MusicPlayerService", "Autoplay aktiveret - starting next song")
                                // At the end of the queue there is no next item, so this does
                                // nothing and playback stays ended.
                                playNextSongWithRetry()
                            } else {
                                Log.d("MusicPlayerService", "Autoplay deaktiveret - stopping playback")
                                // With autoplay off only the UI and notification are updated; the
                                // player stays in its ended state.
                                viewModel?.setPlaying(false)
                                updateMediaSessionMetadata()
                                updateNotification()
                            }
                        }
                    }
                }
                
                // The error clears the playing flag before any retry, so the UI shows stopped even
                // if a next song then starts.
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("MusicPlayerService", "Afspilningsfejl: ${error.message}", error)
                    viewModel?.setPlaying(false)
                    updateMediaSessionMetadata()
                    updateNotification()
                    
                    // Check autoplay setting before trying to play next song on error
                    if (isAutoPlayEnabled) {
                        // Automatically try to play next song
                        serviceScope.launch {
                            playNextAfterError(this@MusicPlayerService)
                        }
                    } else {
                        Log.d("MusicPlayerService", "Autoplay deaktiveret - ikke prøver næste sang ved fejl")
                    }
                }
                
                // Fires on every play/pause flip, including flips caused by seeks, errors and song
                // changes, so the branches below sort out which telemetry event, if any, applies.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    Log.d("MusicPlayerService", "Afspilningstilstand ændret: $isPlaying")
                    if (isPlaying) {
                        // Calculate current time
                        val currentTime = System.currentTimeMillis()
                        
                        // Handle resume from pause
                        if (playStartTime == 0L) {
                            // First time playing this song
                            startNewTelemetrySession()
                            startNewPlaySegment()
                            recordPlayStartEvent()
                            Log.d("MusicPlayerService", "Play start event registreret for ny sang")
                        } else {
                            // Resume from pause
                            if (lastPauseTime > 0) {
                                // Example: paused at 50_000 ms and resumed at 65_000 ms adds
                                // 15_000 ms to totalPauseTime, and lastPauseTime goes back to
                                // zero.
                                val pauseDuration = currentTime - lastPauseTime
                                totalPauseTime += pauseDuration
                                lastPauseTime = 0
                                Log.d("MusicPlayerService", "Resumed after pause of ${pauseDuration}ms, total pause time: ${totalPauseTime}ms")
                            }
                            startNewPlaySegment()
                            recordPlayResumeEvent()
                        }
                    } else {
                        // Handle pause event - only if we have an active session AND we're not switching songs
                        if (sessionStartTime == 0L) {
                            Log.d("MusicPlayerService", "Ignoring pause event - no active session (probably switching songs)")
                            return
                        }
                        
                        // Don't record pause event if this is a song switch or completion
                        if (lastPauseTime == 0L && !hasCompletedNaturally) {
                            val incrementalTime = stopCurrentPlaySegment()
                            totalSessionPlayTime += incrementalTime
                            lastPauseTime = System.currentTimeMillis()
                            Log.d("MusicPlayerService", "Paused - incremental play time: ${incrementalTime}ms, total session time: ${totalSessionPlayTime}ms")
                            recordPlayPauseEvent(incrementalTime)
                        } else {
                            Log.d("MusicPlayerService", "Ignoring pause event - already paused or song completed naturally")
                        }
                    }
                    // The early return above skips these refreshes, so a song-switch pause leaves
                    // analyzer, session and notification to the code doing the switch.
                    updateAudioAnalyzerState()
                    updateMediaSessionMetadata()
                    updateNotification()
                }
                
                // Copies the new position at once instead of waiting up to a second for the
                // poller, so the session metadata shows the jump right away.
                override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                    currentPosition = newPosition.positionMs
                    Log.d("MusicPlayerService", "Position ændret til: $currentPosition")
                    updateMediaSessionMetadata()
                }
                
                override fun onAudioAttributesChanged(newAudioAttributes: androidx.media3.common.AudioAttributes) {
                    Log.d("MusicPlayerService", "Audio attributes changed")
                }
                
                // Registrer skift i Media3 queue
                override fun onEvents(player: Player, events: Player.Events) {
                    // Duration is read when the metadata changes, and it may still be the player's
                    // unknown value.
                    if (events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)) {
                        // Opdater duration når media metadata ændres
                        currentDuration = player.duration
                        Log.d("MusicPlayerService", "Duration ændret til: ${currentDuration}ms")
                        updateMediaSessionMetadata()
                    }
                    
                    // Registrer sang skift i Media3 queue
                    if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                        val newIndex = player.currentMediaItemIndex
                        // Acts only when the index really changed and is within songList. When
                        // startPlayback has already stored the new index before rebuilding the
                        // queue, a transition landing on that index is skipped here.
                        if (newIndex != queueManager.currentSongIndex && newIndex >= 0) {
                            if (newIndex < queueManager.songList.size) {
                                // Captured before currentSongIndex is overwritten, so the switch
                                // telemetry gets both the old and the new index.
                                val oldIndex = queueManager.currentSongIndex
                                // Log the queue change in the background
                                serviceScope.launch {
                                    recordSongSwitchTelemetry(oldIndex, newIndex, exoPlayer)
                                }
                                
                                queueManager.currentSongIndex = newIndex
                                val newSong = queueManager.songList[newIndex]
                                currentSongUrl = newSong.url
                                currentSongTitle = newSong.name
                                currentSongFolder = newSong.folder
                                // Reset all session variables for new song
                                playStartTime = 0L
                                sessionStartTime = 0L
                                totalSessionPlayTime = 0L
                                lastPauseTime = 0L
                                totalPauseTime = 0L
                                currentPlaySegmentStartTime = 0L
                                lastEventTime = 0L
                                hasCompletedNaturally = false
                                Log.d("MusicPlayerService", "Session variabler nulstillet for ny sang: ${newSong.name}")
                                Log.d("MusicPlayerService", "Media3 queue sang skift: $oldIndex -> $newIndex (${newSong.name})")
                                // Telemetry, activity reporting and reading the cover art run on
                                // IO so the player listener on the main thread is not blocked. The
                                // cover art's refresh switches back to Main.
                                serviceScope.launch(Dispatchers.IO) { updateViewModelSong(this@MusicPlayerService, newSong) }
                                serviceScope.launch(Dispatchers.IO) { recordNewSongStart(newSong, this@MusicPlayerService) }
                                serviceScope.launch(Dispatchers.IO) { loadCoverArt(newSong) }
                                // Copies the player's actual play state instead of assuming the
                                // next item is already playing.
                                viewModel?.setPlaying(player.isPlaying)
                                serviceScope.launch(Dispatchers.IO) { trackNewSongInActivity(this@MusicPlayerService, newSong) }
                                updateNotification()
                            }
                        }
                    }
                }
            })
            player = exoPlayer
            
            // Setup audio routing
            setupAudioRouting()
            Log.d("MusicPlayerService", "Player initialiseret med managers")
        }
    }
    
    /**
     * The poller and the analyzer stop before the player is released, because both read from it.
     * Cancelling the scope last also drops any telemetry or tracker coroutine still pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopPositionUpdates()
        audioAnalyzer.stopCapturing()
        mediaSessionManager.release()
        audioManager.releaseAudioFocus()
        player?.release()
        player = null
        serviceScope.cancel()
        Log.d("MusicPlayerService", "Service destroyed")
    }

    /**
     * Every action reads its extras from the intent. Actions that are not listed fall through
     * without effect, and so does a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("MusicPlayerService", "Modtog intent med action: ${intent?.action}")
        
        when (intent?.action) {
            ACTION_PLAY -> {
                // Missing extras fall back to the loaded song, so a bare PLAY intent resumes the
                // current song instead of starting another.
                val songUrl = intent.getStringExtra(EXTRA_SONG_URL) ?: currentSongUrl
                val songTitle = intent.getStringExtra(EXTRA_SONG_TITLE) ?: currentSongTitle
                // -1 means no seek was asked for, while 0 is a valid request to seek to the start.
                val seekPosition = intent.getLongExtra(EXTRA_SEEK_POSITION, -1L)

                // Both values are null only when the intent carries none and nothing is loaded;
                // such a PLAY is ignored.
                if (songUrl != null && songTitle != null) {
                    // Same URL, or none (the notification's play button), means resume the
                    // loaded song. Any other URL rebuilds the queue through playSong.
                    if (songUrl != currentSongUrl) {
                        // playSong returns without doing anything when the URL is not in songList,
                        // so the calls after it still run on the old state.
                        playSong(songUrl, songTitle)
                        audioManager.onManualPlay()
                        if (seekPosition >= 0) {
                            Log.d("MusicPlayerService", "Søger til position efter afspilning: $seekPosition ms")
                            // The seek is delayed one second on the main scope, after
                            // startPlayback has rebuilt the queue, instead of being applied
                            // immediately.
                            serviceScope.launch {
                                delay(1000)
                                seekTo(seekPosition)
                            }
                        }
                    } else {
                        player?.play()
                        viewModel?.setPlaying(true)
                        audioManager.onManualPlay()
                        Log.d("MusicPlayerService", "Genoptager afspilning af $songTitle")
                        updateAudioAnalyzerState()
                        if (seekPosition >= 0) {
                            Log.d("MusicPlayerService", "Søger til position ved genoptagelse: $seekPosition ms")
                            seekTo(seekPosition)
                        }

                        updateMediaSessionMetadata()
                        updateNotification()
                        // Marks the run as not cleanly closed; only clearState writes true, so the
                        // flag stays false until closeApp runs.
                        getSharedPreferences("music_service_state", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("was_closed_properly", false)
                            .apply()
                    }
                } else {
                    Log.d("MusicPlayerService", "Ignorerer PLAY intent uden specifik sang - ingen automatisk afspilning")
                }
            }

            // Pause keeps the loaded song, the queue and the foreground notification; only the
            // play state changes.
            ACTION_PAUSE -> {
                player?.pause()
                viewModel?.setPlaying(false)
                audioManager.onManualPause()
                Log.d("MusicPlayerService", "Pauser afspilning")
                updateAudioAnalyzerState()
                updateMediaSessionMetadata()
                updateNotification()
                getSharedPreferences("music_service_state", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("was_closed_properly", false)
                    .apply()
                
            }
            "dk.bravotix.theoutskirtsplayer.action.STOP" -> {
                Log.d("MusicPlayerService", "Stop anmodet fra notifikation")
                
                player?.pause()
                viewModel?.setPlaying(false)
                updateNotification()
            }
            ACTION_NEXT -> {
                Log.d("MusicPlayerService", "Næste sang anmodet fra notifikation")
                // Moves to the next queue item and restarts the player; at the end of the queue
                // nothing happens.
                playNextSongWithRetry()
                updateMediaSessionMetadata()
            }
            ACTION_PREVIOUS -> {
                Log.d("MusicPlayerService", "Forrige sang anmodet fra notifikation")
                playPreviousSongWithRetry()
                updateMediaSessionMetadata()
            }
            ACTION_SEEK -> {
                // A missing extra defaults to 0 here, so a bare SEEK jumps to the start of the
                // song.
                val seekPosition = intent.getLongExtra(EXTRA_SEEK_POSITION, 0L)
                Log.d("MusicPlayerService", "Seek til position: $seekPosition")
                seekTo(seekPosition)
                updateMediaSessionMetadata()
            }
            ACTION_CLOSE_APP -> {
                Log.d("MusicPlayerService", "Luk app anmodet fra notifikation")
                closeApp()
            }
        }
        
        // START_STICKY lets the system recreate the service after it is killed; the redelivered
        // intent can be null, and a null intent matches no action above.
        return Service.START_STICKY
    }
    
    // ===== PUBLIC API METODER =====
    
    fun setViewModel(viewModel: MusicPlayerViewModel) {
        // Prevent multiple calls to setViewModel with the same ViewModel
        if (isViewModelSet && this.viewModel == viewModel) {
            Log.d("MusicPlayerService", "ViewModel allerede sat - springer observer opsætning over")
            return
        }
        
        this.viewModel = viewModel
        isViewModelSet = true
        // The session was built in onCreate, before any view model; its cast commands go to this one's
        mediaSessionManager.castManager = viewModel.castManager
        Log.d("MusicPlayerService", "=== VIEWMODEL SAT ===")
        Log.d("MusicPlayerService", "ViewModel sat i service")
        
        // Observe ViewModel state in service scope; the collectors of an earlier view model stop
        viewModelJob?.cancel()
        // A child SupervisorJob of the service job: it is cancelled when serviceScope is
        // cancelled, and cancelling it alone stops only this view model's collectors.
        val job = SupervisorJob(serviceScope.coroutineContext[Job]).also { viewModelJob = it }
        serviceScope.launch(job) { observeAutoPlayEnabled(viewModel) }
        serviceScope.launch(job) { observeShowVisualizer(viewModel) }
        serviceScope.launch(job) { observeCastConnected(viewModel) }
        serviceScope.launch(job) { observeConnectedCastDevice(viewModel) }
        
        // Start collecting audio data from AudioAnalyzer
        serviceScope.launch(job) {
            // Runs until the job is cancelled, forwarding the analyzer's data to a
            // RealTimeAudioCollector for this view model.
            audioAnalyzer.audioData.collect(RealTimeAudioCollector(viewModel))
        }
        
        // Opdater sanglisten med det samme hvis den allerede er sat i ViewModel
        val currentSongs = viewModel.sortedSongs.value
        // A null list leaves the queue manager's current list unchanged.
        if (currentSongs != null) {
            queueManager.songList = currentSongs
            Log.d("MusicPlayerService", "Sangliste opdateret fra ViewModel: ${currentSongs.size} sange")
        }
        
        Log.d("MusicPlayerService", "================================")
    }
    
    fun setVolume(volume: Float) {
        audioManager.setVolume(volume)
        Log.d("MusicPlayerService", "Volume sat til: $volume")
    }
    
    /**
     * Seeking while playing closes the open segment and opens a new one. For example, a segment
     * opened at 100_000 ms and a seek at 130_000 ms adds 30_000 ms and starts the next segment at
     * 130_000 ms. While paused no segment is open, so the timers are left alone.
     */
    fun seekTo(position: Long) {
        // If we're playing and seeking, handle telemetry properly
        if (player?.isPlaying == true && currentPlaySegmentStartTime > 0L) {
            // Stop current segment and add to total
            val incrementalTime = stopCurrentPlaySegment()
            totalSessionPlayTime += incrementalTime
            Log.d("MusicPlayerService", "Seek during playback - stopped segment with ${incrementalTime}ms, total: ${totalSessionPlayTime}ms")
            
            // Start new segment from new position
            startNewPlaySegment()
        }
        
        player?.seekTo(position)
        // Written right away so the session metadata reflects the target before the next poll or
        // discontinuity callback.
        currentPosition = position
        Log.d("MusicPlayerService", "Spoler til position: $position")
        updateMediaSessionMetadata()
    }
    
    internal fun updateMediaSessionMetadata() {
        mediaSessionManager.updateMetadata()
    }
    
    private fun updateMediaQueue(startIndex: Int = 0) {
        queueManager.updateQueue(startIndex)
    }
    
    private fun setupAudioRouting() {
        audioManager.setupAudioRouting()
    }
    
    /**
     * Returns -1 whenever the current URL was not found in the last list given to the service.
     */
    fun getCurrentSongIndex(): Int = queueManager.currentSongIndex
    
    fun getCurrentSongList(): List<Song> = queueManager.songList
    
    /**
     * False both when the player is paused and when it does not exist.
     */
    fun isCurrentlyPlaying(): Boolean = player?.isPlaying == true
    
    /**
     * Hands the flag to the session and audio managers first, then switches between the cast path
     * (no phone notification, queue pushed to cast) and the local path.
     */
    fun setCastConnected(connected: Boolean) {
        Log.d("MusicPlayerService", "=== CAST STATUS ÆNDRET ===")
        Log.d("MusicPlayerService", "Gammel status: $isCastConnected")
        Log.d("MusicPlayerService", "Ny status: $connected")
        Log.d("MusicPlayerService", "Gammelt device navn: ${connectedCastDeviceName ?: "NULL"}")
        
        isCastConnected = connected
        mediaSessionManager.setCastConnected(connected)
        audioManager.setCastConnected(connected)
        
        Log.d("MusicPlayerService", "Cast status ændret: $connected")
        
        if (connected) {
            Log.d("MusicPlayerService", "Cast forbundet - skjuler notification")
            // Når Cast er forbundet, skal vi ikke vise en notifikation på telefonen
            notificationManager.hideNotification()
            
            // Opdater MediaSession metadata for Cast
            updateMediaSessionMetadata()
            
            // Start Cast queue synkronisering
            if (queueManager.songList.isNotEmpty()) {
                // coerceAtLeast(0) turns an index of -1 into the first song. For example, a list
                // of 12 songs with the current song not found pushes the queue from index 0.
                updateMediaQueue(queueManager.currentSongIndex.coerceAtLeast(0))
                viewModel?.castManager?.updateSongQueue(queueManager.songList, queueManager.currentSongIndex.coerceAtLeast(0))
                Log.d("MusicPlayerService", "Cast queue opdateret med ${queueManager.songList.size} sange, start index: ${queueManager.currentSongIndex}")
            }
        } else {
            Log.d("MusicPlayerService", "Cast afbrudt - viser notification igen")
            // Clear device name when Cast disconnects
            connectedCastDeviceName = null
            Log.d("MusicPlayerService", "Cast device navn nulstillet")
            
            // Tjek om vi har en Bluetooth-enhed forbundet
            val hasBluetoothDevice = viewModel?.connectedCastDevice?.value != null || connectedCastDeviceName != null
            
            if (!hasBluetoothDevice) {
                // Ingen Bluetooth-enhed forbundet - genstart lokal afspilning
                Log.d("MusicPlayerService", "Ingen Bluetooth-enhed - genstarter lokal afspilning")
                val currentUrl = currentSongUrl
                val currentTitle = currentSongTitle
                if (currentUrl != null && currentTitle != null) {
                    // startPlayback stops the player and reloads the song with position reset to
                    // 0, so local playback starts from the beginning and not from the cast
                    // position.
                    startPlayback(currentUrl, currentTitle)
                }
            } else {
                Log.d("MusicPlayerService", "Bluetooth-enhed forbundet - genstarter ikke lokal afspilning")
            }
            
            // Tjek om vi skal vise notification igen
            updateNotification()
        }
        Log.d("MusicPlayerService", "================================")
    }
    
    /**
     * Takes effect at the next song end or player error; nothing already playing changes.
     */
    fun setAutoPlayEnabled(enabled: Boolean) {
        isAutoPlayEnabled = enabled
        Log.d("MusicPlayerService", "Autoplay setting ændret: $enabled")
    }

    /**
     * Changes the analyzer only on a mismatch, so calling it often is cheap. It starts capture
     * when it should run and is idle, and stops capture when it should not run and is capturing.
     */
    internal fun updateAudioAnalyzerState() {
        val shouldRun = shouldAudioAnalyzerRun()
        val isCapturing = audioAnalyzer.isCapturing.value

        if (shouldRun && !isCapturing) {
            try {
                // A missing player and session ID 0 are both treated as having no audio session,
                // so capture is not started.
                val sessionId = player?.audioSessionId ?: 0
                if (sessionId != 0) {
                    audioAnalyzer.startCapturing(sessionId)
                    Log.d("MusicPlayerService", "AudioAnalyzer startet")
                } else {
                    Log.w("MusicPlayerService", "Kan ikke starte AudioAnalyzer - ugyldigt session ID")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerService", "Fejl ved start af AudioAnalyzer", e)
            }
        } else if (!shouldRun && isCapturing) {
            audioAnalyzer.stopCapturing()
            Log.d("MusicPlayerService", "AudioAnalyzer stoppet")
        }
    }

    /**
     * Requires local playback with the visualizer shown and no cast session; any one of the three
     * being false stops the analyzer.
     */
    private fun shouldAudioAnalyzerRun(): Boolean {
        val isPlayerPlaying = player?.isPlaying == true
        val visualizerEnabled = viewModel?.showVisualizer?.value == true
        val castEnabled = viewModel?.isCastConnected?.value == true
        return isPlayerPlaying && visualizerEnabled && !castEnabled
    }

    /**
     * With a loaded song the sync runs on the main scope through syncViewModel; without one the
     * view model is reset to stopped with no cover art.
     */
    fun syncViewModelWithService() {
        viewModel?.let { viewModel ->
            Log.d("MusicPlayerService", "Synkroniserer ViewModel med service tilstand")
            
            val currentUrl = currentSongUrl
            val currentTitle = currentSongTitle
            
            if (currentUrl != null && currentTitle != null) {
                // Sync the current track with the ViewModel
                serviceScope.launch { syncViewModel(currentTitle, currentUrl, viewModel, this@MusicPlayerService) }
            } else {
                Log.d("MusicPlayerService", "Ingen aktuel sang - nulstiller ViewModel")
                viewModel.setPlaying(false)
                // Clear cover art in ViewModel
                viewModel.updateCoverArt(null)
            }
        } ?: run {
            Log.w("MusicPlayerService", "Ingen ViewModel tilgængelig for synkronisering")
        }
    }

    // ===== PRIVATE MANAGEMENT FUNCTIONS =====
    

    
    private fun startPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = serviceScope.launch {
            while (true) {
                player?.let { exoPlayer ->
                    val newPosition = exoPlayer.currentPosition
                    val newDuration = exoPlayer.duration
                    
                    // Only update if values actually changed
                    if (newPosition != currentPosition || newDuration != currentDuration) {
                        currentPosition = newPosition
                        currentDuration = newDuration
                        // The player card and the lyrics read the position from the view model
                        viewModel?._currentPosition?.value = newPosition
                        viewModel?._currentDuration?.value = newDuration.coerceAtLeast(0)
                    }
                }
                delay(1000) // Opdater hvert sekund
            }
        }
        Log.d("MusicPlayerService", "Position updates started")
    }
    
    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }
    
    /**
     * State is saved before the cast check, so preferences stay current even while the
     * notification is suppressed. Calling startForeground with the same ID each time replaces the
     * notification and keeps the service in the foreground.
     */
    internal fun updateNotification() {
        saveCurrentState()
        if (isCastConnected) {
            Log.d("MusicPlayerService", "Cast forbundet - springer notification opdatering over")
            return
        }
        
        updateMediaSessionMetadata()
        
        // Fallback labels used when no song or folder is known, for example right after a restore
        // that found no folder.
        val title = currentSongTitle ?: "Unknown"
        val folderName = currentSongFolder ?: "Unknown Album"
        
        val pendingIntent = notificationManager.createPendingIntent()
        val isPlaying = player?.isPlaying == true
        val notification = notificationManager.createNotification(title, folderName, pendingIntent, isPlaying, currentCoverArt)
        
        startForeground(NOTIFICATION_ID, notification)
    }
    
    // ===== AFSPILNINGSLOGIK =====
    
    // Starts playback of a song from the song list
    private fun playSong(url: String, title: String) {
        Log.d("MusicPlayerService", "Starter afspilning af $title fra $url")
        
        val index = queueManager.songList.indexOfFirst { it.url == url }
        if (index == -1) {
            Log.w("MusicPlayerService", "Sangen findes ikke i sanglisten: $title")
            return
        }
        queueManager.currentSongIndex = index
        
        // Start playback with new song
        startPlayback(url, title)
    }
    
    /**
     * Order matters. It closes the outgoing song's timers and snapshots them, records the stop
     * event, sets and resets the new song's fields, and only then rebuilds the player queue.
     * Listener callbacks fired by stop and clear then find zeroed session fields and an index that
     * already matches.
     */
    private fun startPlayback(url: String, title: String) {
        // Sæt intern tilstand til runnende ved start af ny sang
        getSharedPreferences("music_service_state", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("was_closed_properly", false)
            .apply()
        
        // Set session variables for new song properly
        if (currentSongUrl != null) {
            // We're switching from one song to another - stop current segment and save data
            if (player?.isPlaying == true && currentPlaySegmentStartTime > 0L) {
                val incrementalTime = stopCurrentPlaySegment()
                totalSessionPlayTime += incrementalTime
                Log.d("MusicPlayerService", "Song switch during playback - final incremental: ${incrementalTime}ms, total: ${totalSessionPlayTime}ms")
            } else {
                // Song switch during pause - use stored total session time
                Log.d("MusicPlayerService", "Song switch during pause - using stored total: ${totalSessionPlayTime}ms")
            }
            // Example: 40_000 ms stored plus an open 20_000 ms segment gives 60_000 ms as the
            // previous song's play time.
            previousSessionPlayTime = totalSessionPlayTime
        }
        // Store data for previous song
        previousSongUrl = currentSongUrl
        previousSongTitle = currentSongTitle
        previousPlayStartTime = playStartTime
        previousSongPosition = currentPosition
        previousSongDuration = currentDuration
        
        // Log play_stop event for the previous song before switching
        // BUT only if the previous song didn't complete naturally
        if (previousSongUrl != null && previousSongTitle != null && !hasCompletedNaturally) {
            recordPlayStopEventForPreviousSong()
        }
        
        // Reset completion flag for new song
        hasCompletedNaturally = false
        
        // Sæt nye sang-variabler FØR udfyldning af cache
        currentSongUrl = url
        currentSongTitle = title
        
        // Nulstil position og duration for ny sang
        currentPosition = 0
        currentDuration = 0
        
        // Udfyld cache med mappeinformation
        val songFolder = queueManager.songList.find { it.url == url }?.folder
        currentSongFolder = songFolder
        Log.d("MusicPlayerService", "Sang folder opdateret: $songFolder")
        
        // Reset all session variables for new song
        playStartTime = 0L
        sessionStartTime = 0L
        totalSessionPlayTime = 0L
        lastPauseTime = 0L
        totalPauseTime = 0L
        currentPlaySegmentStartTime = 0L
        lastEventTime = 0L
        
        Log.d("MusicPlayerService", "All session variables reset for new song: $title")
        
        // Find index i sanglisten og opdater currentSongIndex med det samme
        val songIndex = queueManager.songList.indexOfFirst { it.url == url }
        queueManager.currentSongIndex = songIndex
        Log.d("MusicPlayerService", "Nuværende sang indeks: $songIndex")
        
        // Opdater ViewModel FØRST (blokerer ikke afspilning)
        viewModel?.setPlaying(true)
        
        // Opdater ActivityTracker til autoplay FØRST (før lyd starter)
        serviceScope.launch(Dispatchers.IO) {
            try {
                val tracker = MainActivity.activityTrackerInstance
                if (tracker != null) {
                    val targetDevice = connectedCastDeviceName
                    // Integer division truncates to whole seconds, for example 185_400 ms becomes
                    // 185.
                    tracker.setPlayingStatus(title, url, (currentPosition / 1000).toInt(), (currentDuration / 1000).toInt(), targetDevice)
                    Log.d("MusicPlayerService", "ActivityTracker opdateret direkte for autoplay: $title")
                } else {
                    Log.w("MusicPlayerService", "ActivityTracker ikke tilgængelig for direkte opdatering")
                }
            } catch (e: Exception) {
                Log.e("MusicPlayerService", "Fejl ved direkte ActivityTracker opdatering", e)
            }
        }
        
        Log.d("MusicPlayerService", "ViewModel opdateret, starter afspilning først")
        
        // Notificér om track start i baggrunden (EFTER ActivityTracker opdatering)
        serviceScope.launch(Dispatchers.IO) {
            // Fetches the cover art for the new URL on IO, separately from the transition path's
            // loadCoverArt(song) overload.
            loadCoverArt(url, this@MusicPlayerService, title)
        }
        
        // Start afspilning i Media3 (MAIN THREAD)
        try {
            Log.d("MusicPlayerService", "Starter Media3 setup")
            
            // Stopping and clearing first keeps any items of the previous queue from playing while
            // the new one is built.
            player?.stop()
            player?.clearMediaItems()
            updateMediaQueue(queueManager.currentSongIndex)
            setupAudioRouting()
            
            // Udfør baggrundsoperationer EFTER Media3 er opsat
            serviceScope.launch { startPlaybackAfterQueueUpdate(title, this@MusicPlayerService) }
            
            // Opdater medieoplysninger
            updateMediaSessionMetadata()
            updateAudioAnalyzerState()
            
            // Tvungen opdatering af metadata efter kort forsinkelse
            serviceScope.launch(Dispatchers.Main) {
                delay(100)
                updateMediaSessionMetadata()
            }
            
            // Opdater ActivityTracker med duration efter Player start
            serviceScope.launch(Dispatchers.IO) {
                // Vent for at sikre Player er klar
                delay(2000)
                try {
                    val tracker = MainActivity.activityTrackerInstance
                    if (tracker != null) {
                        val targetDevice = connectedCastDeviceName
                        val durationSeconds = (currentDuration / 1000).toInt()
                        tracker.setPlayingStatus(title, url, (currentPosition / 1000).toInt(), durationSeconds, targetDevice)
                        Log.d("MusicPlayerService", "ActivityTracker opdateret med duration efter Player start: $title (duration: ${durationSeconds}s)")
                    }
                } catch (e: Exception) {
                    Log.e("MusicPlayerService", "Fejl ved ActivityTracker opdatering efter Player start", e)
                }
            }
            
            // Opdater notifikationen (denne kalder også updateMediaSessionMetadata internt)
            updateNotification()
            
        } catch (e: Exception) {
            Log.e("MusicPlayerService", "Fejl ved afspilning af $title", e)
            viewModel?.setPlaying(false)
            updateNotification()
        }
    }
    
    // Navigation i Media3 queue
    private fun playNextSong() {
        Log.d("MusicPlayerService", "Forsøger at spille næste sang via Media3 queue")
        
        player?.let { exoPlayer ->
            if (exoPlayer.hasNextMediaItem()) {
                exoPlayer.seekToNextMediaItem()
                Log.d("MusicPlayerService", "Næste sang anmodet via Media3 queue")
            } else {
                Log.d("MusicPlayerService", "Ingen næste sang i Media3 queue")
            }
        }
    }
    
    private fun playPreviousSong() {
        Log.d("MusicPlayerService", "Forsøger at spille forrige sang via Media3 queue")
        
        player?.let { exoPlayer ->
            if (exoPlayer.hasPreviousMediaItem()) {
                exoPlayer.seekToPreviousMediaItem()
                Log.d("MusicPlayerService", "Forrige sang anmodet via Media3 queue")
            } else {
                Log.d("MusicPlayerService", "Ingen forrige sang i Media3 queue")
            }
        }
    }

    /**
     * Used by autoplay, notification NEXT and error recovery. prepare() brings an idle or errored
     * player back before play(), and audioManager is told this counts as a manual play.
     */
    internal fun playNextSongWithRetry() {
        Log.d("MusicPlayerService", "Forsøger at spille næste sang via Media3 queue med retry")
        player?.let { exoPlayer ->
            if (exoPlayer.hasNextMediaItem()) {
                exoPlayer.seekToNextMediaItem()
                // After an error the player is idle until prepared again.
                exoPlayer.prepare()
                exoPlayer.play()
                audioManager.onManualPlay()
                Log.d("MusicPlayerService", "Næste sang anmodet via Media3 queue og afspilning startet")
            } else {
                Log.d("MusicPlayerService", "Ingen næste sang i Media3 queue")
            }
        }
    }
    
    /**
     * Same retry pattern as the next-song version, moving backwards; at the first item nothing
     * happens.
     */
    private fun playPreviousSongWithRetry() {
        Log.d("MusicPlayerService", "Forsøger at spille forrige sang via Media3 queue med retry")
        player?.let { exoPlayer ->
            if (exoPlayer.hasPreviousMediaItem()) {
                exoPlayer.seekToPreviousMediaItem()
                exoPlayer.prepare()
                exoPlayer.play()
                audioManager.onManualPlay()
                Log.d("MusicPlayerService", "Forrige sang anmodet via Media3 queue og afspilning startet")
            } else {
                Log.d("MusicPlayerService", "Ingen forrige sang i Media3 queue")
            }
        }
    }
    
    /**
     * Swaps in a new list and finds the current song in it. The player queue is rebuilt only when
     * the loaded song is missing from the new list, so re-sorting a list that still contains it
     * does not interrupt playback.
     */
    fun setActiveSongList(list: List<Song>) {
        queueManager.songList = list
        val newIndex = list.indexOfFirst { it.url == currentSongUrl }
        queueManager.currentSongIndex = newIndex
        
        Log.d("MusicPlayerService", "Sangliste opdateret: ${list.size} sange, currentSongIndex: $newIndex")
        if (list.isNotEmpty()) {
            Log.d("MusicPlayerService", "Første sang: ${list.first().name} -> ${list.first().url}")
            Log.d("MusicPlayerService", "Sidste sang: ${list.last().name} -> ${list.last().url}")
        }
        
        // Only update queue if we have a specific song selected
        if (player != null && list.isNotEmpty() && currentSongUrl != null) {
            // Example: the current URL is absent from a new list of 8 songs, so newIndex is -1,
            // coerced to 0, and the queue is rebuilt from the first song.
            if (newIndex == -1) {
                // Current song not found in new list - reload the entire queue
                Log.d("MusicPlayerService", "Opdaterer Media3 queue - currentSongUrl: $currentSongUrl, newIndex: $newIndex")
                updateMediaQueue(newIndex.coerceAtLeast(0))
            } else {
                Log.d("MusicPlayerService", "Beholder nuværende afspilning - sang findes i ny liste")
            }
        } else if (player != null && list.isNotEmpty() && currentSongUrl == null) {
            // No song selected - don't automatically load queue
            Log.d("MusicPlayerService", "Ingen sang valgt - ikke opdaterer Media3 queue automatisk")
        }
        
        // Sync Cast queue med den nye sangliste
        if (isCastConnected && list.isNotEmpty()) {
            viewModel?.castManager?.updateSongQueue(list, newIndex.coerceAtLeast(0))
            Log.d("MusicPlayerService", "Cast queue opdateret med ny sangliste: ${list.size} sange")
        }
        
        // Opdater MediaSession metadata efter sanglisten er opdateret
        updateMediaSessionMetadata()
    }

    // ===== TELEMETRY OPERATIONS =====

    private fun recordPlayStopEventForPreviousSong() {
        val previousUrl = previousSongUrl
        val previousTitle = previousSongTitle
        if (previousUrl != null && previousTitle != null) {
            serviceScope.launch(Dispatchers.IO) {
                recordPlayStopEventForPreviousSong(previousTitle, previousUrl)
            }
        }
    }



    /**
     * Same snapshot-then-launch pattern: url and title are read on the caller's thread, and
     * nothing is recorded when either is null.
     */
    private fun recordPlayStartEvent() {
        val url = currentSongUrl
        val title = currentSongTitle
        if (url != null && title != null) {
            serviceScope.launch(Dispatchers.IO) { recordPlayStartEvent(title, url) }
        }
    }

    /**
     * Runs fetchFileMetadata on IO and suspends the caller until the result pair is ready.
     */
    internal suspend fun getFileMetadata(url: String): Pair<Long?, Int?> = withContext(Dispatchers.IO) {
        fetchFileMetadata(url)
    }

    /**
     * The increment is the segment just closed by the pause branch, not the song's running total.
     */
    private fun recordPlayPauseEvent(incrementalPlayTime: Long) {
        val url = currentSongUrl
        val title = currentSongTitle
        if (url != null && title != null) {
            serviceScope.launch(Dispatchers.IO) { recordPlayPauseEvent(title, incrementalPlayTime, url) }
        }
    }

    private fun recordPlayResumeEvent() {
        val url = currentSongUrl
        val title = currentSongTitle
        if (url != null && title != null) {
            serviceScope.launch(Dispatchers.IO) { recordPlayResumeEvent(title, url) }
        }
    }

    /**
     * Receives the final segment length from STATE_ENDED and also passes the service, so the
     * recorder can read the session totals.
     */
    private fun recordPlayCompleteEvent(finalIncrementalTime: Long) {
        val url = currentSongUrl
        val title = currentSongTitle
        if (url != null && title != null) {
            serviceScope.launch(Dispatchers.IO) { recordPlayComplete(title, this@MusicPlayerService, finalIncrementalTime, url) }
        }
    }

    /**
     * Two separate edits: the first wipes the saved song, index and position, and the second
     * leaves was_closed_properly = true as the only key.
     */
    fun clearState() {
        val prefs = getSharedPreferences("music_service_state", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        // Sæt flag til at indikere korrekt lukning
        prefs.edit().putBoolean("was_closed_properly", true).apply()
    }

    /**
     * Restores only when nothing is loaded, so a running service keeps its live state; after a
     * restore the UI is refreshed but the player is never started.
     */
    fun restoreStateIfNeeded() {
        
        // Hvis der ikke er nogen aktuel sang, forsøg at gendanne tilstand
        // Men afspil ikke automatisk, så brugeren selv skal trykke play
        if (currentSongUrl == null) {
            if (restoreState()) {
                Log.d("MusicPlayerService", "Gendanner tilstand for: $currentSongTitle (uden automatisk afspilning)")
                // Opdater kun UI - ingen automatisk afspilning
                updateNotification()
                syncViewModelWithService()
            }
        }
    }

    internal fun extractFolderFromUrl(url: String): String? {
        // Hvis vi har en cached folder for denne URL, brug den
        if (currentSongUrl == url && !currentSongFolder.isNullOrEmpty()) {
            Log.d("MusicPlayerService", "Bruger cached folder information: $currentSongFolder")
            return currentSongFolder
        }
        
        try {
            // Normaliser dobbelte skråstreger
            val cleanUrl = url.replace("//", "/")
                .replace("http:/", "http://")
                .replace("https:/", "https://")
            
            // Find første mappe efter /theoutskirtsmp3s/
            val pattern = "/theoutskirtsmp3s/+([^/]+)"
            val regex = Regex(pattern)
            val matchResult = regex.find(cleanUrl)
            
            if (matchResult != null) {
                val folderName = matchResult.groupValues[1]
                // Hvis det ser ud som et filnavn (indeholder .), så er det root-mappen
                return if (folderName.contains(".")) {
                    "Rod-mappe"
                } else {
                    folderName
                }
            } else {
                Log.w("MusicPlayerService", "Kunne ikke matche folder pattern i URL: $cleanUrl")
                return "Ukendt mappe"
            }
        } catch (e: Exception) {
            Log.w("MusicPlayerService", "Kunne ikke udtrække mappe fra URL: $url", e)
        }
        return "Ukendt mappe"
    }
    
    /**
     * Writes asynchronously through apply(); a null URL or title is stored as null, which
     * restoreState then treats as nothing to restore.
     */
    private fun saveCurrentState() {
        val prefs = getSharedPreferences("music_service_state", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString("current_song_url", currentSongUrl)
            putString("current_song_title", currentSongTitle)
            putInt("current_song_index", queueManager.currentSongIndex)
            putBoolean("is_playing", player?.isPlaying == true)
            putLong("current_position", currentPosition)
            apply()
        }
    }
    
    /**
     * The index defaults to -1 and the position is restored only into the field, not into the
     * player. wasPlaying is only logged, so a restored song always starts paused.
     */
    private fun restoreState(): Boolean {
        val prefs = getSharedPreferences("music_service_state", Context.MODE_PRIVATE)
        val url = prefs.getString("current_song_url", null)
        val title = prefs.getString("current_song_title", null)
        val index = prefs.getInt("current_song_index", -1)
        val wasPlaying = prefs.getBoolean("is_playing", false)
        val position = prefs.getLong("current_position", 0L)
        
        if (url != null && title != null) {
            Log.d("MusicPlayerService", "Gendanner tilstand: $title, spiller: $wasPlaying, position: $position")
            currentSongUrl = url
            currentSongTitle = title
            queueManager.currentSongIndex = index
            currentPosition = position
            // Kun opdater UI state - ingen automatisk genstart
            viewModel?.setPlaying(false) // Sæt altid til false ved app genstart
            return true
        }
        return false
    }

    // ===== PRIVATE HELPER METHODS =====
    
    private fun startNewTelemetrySession() {
        val currentTime = System.currentTimeMillis()
        sessionStartTime = currentTime
        totalSessionPlayTime = 0L
        lastPauseTime = 0L
        totalPauseTime = 0L
        hasCompletedNaturally = false
        playStartTime = currentTime

        currentPlaySegmentStartTime = 0L // Reset segment start time
        lastEventTime = currentTime
        Log.d("MusicPlayerService", "Started new telemetry session at $currentTime")
    }
    
    /**
     * Example: session started at 1_000_000 ms, now 1_300_000 ms, with 50_000 ms paused, gives
     * 250_000 ms. While paused it returns the stored segment total instead.
     */
    private fun calculateActualPlayTime(): Long {
        val currentTime = System.currentTimeMillis()
        val sessionStart = sessionStartTime
        
        if (sessionStart == 0L) {
            Log.d("MusicPlayerService", "No session started yet, returning 0")
            return 0L
        }
        
        // If we're currently paused, return the time stored at the last pause event
        if (lastPauseTime > 0) {
            Log.d("MusicPlayerService", "Currently paused, returning stored play time: ${totalSessionPlayTime}ms")
            return totalSessionPlayTime
        }
        
        // Calculate time from session start, minus accumulated pause time
        val calculatedTime = currentTime - sessionStart - totalPauseTime
        
        Log.d("MusicPlayerService", "Calculated actual play time: ${calculatedTime}ms (current: $currentTime, session start: $sessionStart, pause time: $totalPauseTime)")
        return calculatedTime
    }
    
    /**
     * Returns zero when no segment is open, so closing twice in a row adds nothing the second
     * time.
     */
    private fun calculateIncrementalPlayTime(): Long {
        val currentTime = System.currentTimeMillis()
        val segmentStart = currentPlaySegmentStartTime
        
        if (segmentStart == 0L) {
            Log.d("MusicPlayerService", "No current play segment, returning 0")
            return 0L
        }
        
        val incrementalTime = currentTime - segmentStart
        Log.d("MusicPlayerService", "Calculated incremental play time: ${incrementalTime}ms (current: $currentTime, segment start: $segmentStart)")
        return incrementalTime
    }
    
    private fun startNewPlaySegment() {
        currentPlaySegmentStartTime = System.currentTimeMillis()
        Log.d("MusicPlayerService", "Started new play segment at: $currentPlaySegmentStartTime")
    }
    
    /**
     * Clearing the start time is what makes a second close return zero, so pause, seek, switch and
     * end cannot count the same interval twice.
     */
    private fun stopCurrentPlaySegment(): Long {
        val incrementalTime = calculateIncrementalPlayTime()
        currentPlaySegmentStartTime = 0L
        Log.d("MusicPlayerService", "Stopped play segment, incremental time: ${incrementalTime}ms")
        return incrementalTime
    }

    /**
     * Cast is disconnected before the local pause, then the state is cleared to the cleanly-closed
     * flag, then the notification and service are stopped, and only then is the activity asked to
     * close.
     */
    private fun closeApp() {
        Log.d("MusicPlayerService", "Lukker app - stopper casting og service")
        
        // Disconnect from Cast device
        viewModel?.castManager?.disconnectFromCast()
        
        // Stop playback
        player?.pause()
        viewModel?.setPlaying(false)
        
        // Clear state
        clearState()
        
        // Stop foreground service
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        
        // Stop service
        stopSelf()
        
        // Signaliser til MainActivity at den skal lukkes
        try {
            // Starting an activity from a service context needs NEW_TASK; CLEAR_TOP brings the
            // existing MainActivity forward to receive the CLOSE_APP action.
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "CLOSE_APP"
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("MusicPlayerService", "Fejl ved sending af CLOSE_APP intent", e)
            // Fallback: forsøg at lukke app hvis muligt
            try {
                // Fallback when MainActivity cannot be started: it opens the home screen instead.
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } catch (e2: Exception) {
                Log.e("MusicPlayerService", "Fejl ved fallback app lukning", e2)
                // Sidste udvej: lad systemet håndtere det
            }
        }
    }

    companion object {
        /**
         * One fixed ID, so each startForeground call replaces the same notification instead of
         * adding another.
         */
        private const val NOTIFICATION_ID = 1

        
        // Intent actions
        private const val ACTION_PLAY = "dk.bravotix.theoutskirtsplayer.action.PLAY"

        private const val ACTION_PAUSE = "dk.bravotix.theoutskirtsplayer.action.PAUSE"
        private const val ACTION_NEXT = "dk.bravotix.theoutskirtsplayer.action.NEXT"
        private const val ACTION_PREVIOUS = "dk.bravotix.theoutskirtsplayer.action.PREVIOUS"
        private const val ACTION_SEEK = "dk.bravotix.theoutskirtsplayer.action.SEEK"
        private const val ACTION_CLOSE_APP = "dk.bravotix.theoutskirtsplayer.action.CLOSE_APP"
        
        // Intent extras
        private const val EXTRA_SONG_URL = "dk.bravotix.theoutskirtsplayer.extra.SONG_URL"
        private const val EXTRA_SONG_TITLE = "dk.bravotix.theoutskirtsplayer.extra.SONG_TITLE"

        private const val EXTRA_SEEK_POSITION = "dk.bravotix.theoutskirtsplayer.extra.SEEK_POSITION"
    }
}
