/*
 * Controls playback on a Cast receiver through RemoteMediaClient and mirrors the receiver's state
 * into StateFlows that callers can observe. initialize starts a local cover art server and takes
 * the client from the current session, attaching a listener. loadMedia and loadPlaylist build
 * MediaInfo with metadata and image URLs from that server, send it to the receiver and start a
 * once-a-second poll. Both the listener's status callback and the poll go through
 * updateMediaStatus, the only writer of the playback flows. initialize must run after a session
 * exists and before any load, and cleanup undoes it.
 */
package dk.bravotix.theoutskirtsplayer.cast

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.utils.CoverArtServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The connection manager supplies both the readiness check used by the load methods and the
 * session whose client is captured.
 */
class CastMediaManager(
    private val context: Context,
    private val connectionManager: CastConnectionManager
) {
    companion object {
        private const val TAG = "CastMediaManager"
    }

    /**
     * Written only by setupRemoteMediaClient and cleanup. While it is null, every playback command
     * and status read does nothing.
     */
    private var remoteMediaClient: RemoteMediaClient? = null
    /**
     * Kept so that this exact listener instance can be removed again, both on a repeated
     * initialize and in cleanup.
     */
    private var remoteMediaClientListener: RemoteMediaClient.Listener? = null
    /**
     * Owned by this class: it is created and started in initialize and stopped in both initialize
     * and cleanup.
     */
    private var coverArtServer: CoverArtServer? = null
    
    // StateFlow for media state
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    
    /**
     * Holds the last value passed to setVolume, starting at 0.5f.
     */
    private val _volume = MutableStateFlow(0.5f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    
    /**
     * True only while the last status read was idle with a finished reason. The next status with
     * any other state sets it back to false.
     */
    private val _mediaEnded = MutableStateFlow(false)
    val mediaEnded: StateFlow<Boolean> = _mediaEnded.asStateFlow()

    // Placeholder state
    private val _isPlayingPlaceholder = MutableStateFlow(false)
    val isPlayingPlaceholder: StateFlow<Boolean> = _isPlayingPlaceholder.asStateFlow()

    // Request flags
    private val _placeholderPlayRequested = MutableStateFlow(false)
    val placeholderPlayRequested: StateFlow<Boolean> = _placeholderPlayRequested.asStateFlow()

    private val _skipNextRequested = MutableStateFlow(false)
    val skipNextRequested: StateFlow<Boolean> = _skipNextRequested.asStateFlow()

    private val _skipPreviousRequested = MutableStateFlow(false)
    val skipPreviousRequested: StateFlow<Boolean> = _skipPreviousRequested.asStateFlow()

    // Fallback-autoplay tracking
    private val _isUsingFallbackAutoplay = MutableStateFlow(false)
    val isUsingFallbackAutoplay: StateFlow<Boolean> = _isUsingFallbackAutoplay.asStateFlow()

    // Fallback-autoplay request flag
    private val _fallbackNextSongRequested = MutableStateFlow(false)
    val fallbackNextSongRequested: StateFlow<Boolean> = _fallbackNextSongRequested.asStateFlow()
    
    // Update jobs
    private var positionUpdateJob: Job? = null
    /**
     * The poll loop runs on the main thread. Only the job launched inside this scope is cancelled;
     * the scope itself is kept.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    
    /**
     * Callers can read this list but cannot reassign it. It is the same instance throughout,
     * cleared and refilled by loadPlaylist and updateSongQueue.
     */
    var songQueue = mutableListOf<Song>()
        private set
    /**
     * Never checked against songQueue's size.
     */
    var currentSongIndex: Int = 0
        private set
    
    // Custom message channels
    private val CUSTOM_NAMESPACE = "urn:x-cast:dk.bravotix.theoutskirtsplayer.skip"
    private val DEBUG_NAMESPACE = "urn:x-cast:dk.bravotix.theoutskirtsplayer.debug"
    
    /**
     * The old server is stopped before a new one replaces it, so a repeated call does not leave a
     * server running. The client is then re-read from whatever session is current at that moment.
     */
    fun initialize() {
        Log.d(TAG, "Initialiserer CastMediaManager")
        coverArtServer?.stop()
        coverArtServer = CoverArtServer(context).also { it.start() }
        setupRemoteMediaClient()
    }
    
    private fun setupRemoteMediaClient() {
        // The client is captured once, when this runs. With no current session it stays null, and
        // every command below becomes a silent no-op until initialize runs again. The listener of an
        // earlier run is removed first, so a repeated initialize does not double the callbacks.
        remoteMediaClientListener?.let { remoteMediaClient?.removeListener(it) }
        remoteMediaClient = connectionManager.getCurrentSession()?.remoteMediaClient
        
        remoteMediaClient?.addListener(object : RemoteMediaClient.Listener {
            override fun onStatusUpdated() {
                updateMediaStatus()
            }
            
            override fun onMetadataUpdated() {
                Log.d(TAG, "Cast metadata opdateret")
            }
            
            override fun onQueueStatusUpdated() {
                handleQueueStatusChange()
            }
            
            override fun onPreloadStatusUpdated() {
                Log.d(TAG, "Cast preload status opdateret")
            }
            
            override fun onSendingRemoteMediaRequest() {
                Log.d(TAG, "Sender remote media request")
            }
            
            override fun onAdBreakStatusUpdated() {
                Log.d(TAG, "Cast ad break status opdateret")
            }
        }.also { remoteMediaClientListener = it })
    }
    
    /**
     * Does nothing if Cast is not ready. Playback always starts at position 0, and with autoPlay
     * set to false the media loads without playing. Any exception is logged and swallowed, so the
     * caller gets no failure signal, and polling starts only when no exception was thrown.
     */
    fun loadMedia(song: Song, coverArt: ByteArray? = null, lyrics: LyricData? = null, autoPlay: Boolean = true) {
        if (!connectionManager.isCastReady) {
            Log.w(TAG, "Cast er ikke klar - kan ikke loade media")
            return
        }
        
        Log.d(TAG, "Loader media: ${song.name}")
        
        try {
            val mediaInfo = createMediaInfo(song, coverArt, lyrics)
            val loadOptions = MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(0)
                .build()
            
            remoteMediaClient?.load(mediaInfo, loadOptions)
            startPositionUpdates()
            
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved loading af media", e)
        }
    }
    
    /**
     * The local queue and index are replaced before the request is built. If building then throws,
     * songQueue still holds the new songs. startIndex is not range-checked. For example, with
     * three songs and startIndex 1, only item 1 carries coverArt, and items 0 and 2 get the app
     * icon.
     */
    fun loadPlaylist(
        songs: List<Song>, 
        startIndex: Int = 0,
        coverArt: ByteArray? = null,
        lyrics: LyricData? = null,
        autoPlay: Boolean = true
    ) {
        if (!connectionManager.isCastReady) {
            Log.w(TAG, "Cast er ikke klar - kan ikke loade playlist")
            return
        }
        
        Log.d(TAG, "Loader playlist med ${songs.size} sange, start index: $startIndex")
        
        songQueue.clear()
        songQueue.addAll(songs)
        currentSongIndex = startIndex
        
        try {
            // coverArt is the start song's; the other songs get the placeholder.
            val mediaItems = songs.mapIndexed { index, song ->
                createQueueItem(song, if (index == startIndex) coverArt else null, lyrics, index)
            }
            
            // With repeat off, the receiver stops after the last item. No custom data is sent.
            remoteMediaClient?.queueLoad(
                mediaItems.toTypedArray(),
                startIndex,
                MediaStatus.REPEAT_MODE_REPEAT_OFF,
                null
            )
            
            startPositionUpdates()
            
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved loading af playlist", e)
        }
    }
    
    /**
     * Artist and album both come from song.folder, with fixed fallback text when it is null. The
     * content id is song.url, and the content type is always audio/mpeg.
     */
    private fun createMediaInfo(song: Song, coverArt: ByteArray?, lyrics: LyricData?): MediaInfo {
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(MediaMetadata.KEY_TITLE, song.name)
            putString(MediaMetadata.KEY_ARTIST, song.folder ?: "Unknown Artist")
            putString(MediaMetadata.KEY_ALBUM_TITLE, song.folder ?: "Unknown Album")
        }
        
        // Add cover art via local HTTP server
        val coverArtUrl = if (coverArt != null && coverArtServer != null) {
            // The local server is keyed by song.url and returns a URL the receiver can fetch the
            // image from. With no art or no server, the placeholder below is used.
            coverArtServer!!.addCoverArt(song.url, coverArt)
        } else {
            null
        }
        
        if (coverArtUrl != null) {
            metadata.addImage(WebImage(Uri.parse(coverArtUrl)))
        } else {
            // Add placeholder image if no cover art - the app icon from the local server, which the
            // receiver can fetch
            coverArtServer?.addAppIcon()?.let { metadata.addImage(WebImage(Uri.parse(it))) }
        }
        
        return MediaInfo.Builder(song.url)
            .setContentType("audio/mpeg")
            .setMetadata(metadata)
            .build()
    }
    
    /**
     * Each item plays automatically when the receiver reaches it. The preload time is 10 seconds,
     * given in seconds.
     */
    private fun createQueueItem(song: Song, coverArt: ByteArray?, lyrics: LyricData?, index: Int): MediaQueueItem {
        val mediaInfo = createMediaInfo(song, coverArt, lyrics)
        
        return MediaQueueItem.Builder(mediaInfo)
            .setAutoplay(true)
            .setPreloadTime(10.0)
            .build()
    }
    
    /**
     * This and the playback commands below forward straight to the client. They do not check
     * isCastReady, and they update no flows themselves; the new state arrives through the listener
     * or the poll.
     */
    fun play() {
        Log.d(TAG, "Starter Cast afspilning")
        remoteMediaClient?.play()
    }
    
    fun pause() {
        Log.d(TAG, "Pauser Cast afspilning")
        remoteMediaClient?.pause()
    }
    
    fun stop() {
        Log.d(TAG, "Stopper Cast afspilning")
        remoteMediaClient?.stop()
    }
    
    /**
     * Position is in milliseconds, the same unit that currentPosition publishes.
     */
    fun seekTo(position: Long) {
        Log.d(TAG, "Søger til position: $position")
        remoteMediaClient?.seek(position)
    }
    
    /**
     * Only the local flow changes here.
     */
    fun setVolume(volume: Float) {
        Log.d(TAG, "Sætter Cast volume til: $volume")
        _volume.value = volume
    }
    
    /**
     * The receiver moves through its own queue. currentSongIndex is not changed here.
     */
    fun skipNext() {
        Log.d(TAG, "Næste sang anmodet")
        remoteMediaClient?.queueNext(null)
    }
    
    fun skipPrevious() {
        Log.d(TAG, "Forrige sang anmodet")
        remoteMediaClient?.queuePrev(null)
    }
    
    /**
     * Replaces only the local copy; nothing is sent to the receiver.
     */
    fun updateSongQueue(songs: List<Song>, currentIndex: Int) {
        Log.d(TAG, "Opdaterer song queue: ${songs.size} sange, index: $currentIndex")
        songQueue.clear()
        songQueue.addAll(songs)
        currentSongIndex = currentIndex
    }
    
    /**
     * Called both by the status listener and every second by the poll. With no client or no status
     * yet, all flows keep their previous values. For example, a status of paused at 42000 ms gives
     * isPlaying false and currentPosition 42000.
     */
    private fun updateMediaStatus() {
        val status = remoteMediaClient?.mediaStatus
        status?.let {
            _isPlaying.value = it.playerState == MediaStatus.PLAYER_STATE_PLAYING
            // The receiver's position is published while playing, paused or buffering. The idle
            // state publishes 0.
            _currentPosition.value = if (it.playerState != MediaStatus.PLAYER_STATE_IDLE) {
                it.streamPosition
            } else {
                0L
            }
            // If the status carries no media info, the duration becomes 0.
            _duration.value = it.mediaInfo?.streamDuration ?: 0L
            
            // Check for playback completion (idle after a stop, an error or before a load is no end)
            _mediaEnded.value = it.playerState == MediaStatus.PLAYER_STATE_IDLE &&
                it.idleReason == MediaStatus.IDLE_REASON_FINISHED
        }
    }
    
    private fun handleQueueStatusChange() {
        Log.d(TAG, "Queue status ændret")
    }
    

    
    /**
     * Cancelling the previous job first means repeated loads still leave only one loop running.
     * The loop ends only when stopPositionUpdates runs, which happens only in cleanup.
     */
    private fun startPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = coroutineScope.launch {
            while (true) {
                updateMediaStatus()
                delay(1000) // Update every second
            }
        }
    }
    
    /**
     * Nulling the job lets a later load start a fresh loop without cancelling a finished one.
     */
    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }
    
    /**
     * Stops polling, removes the status listener, stops the cover art server and drops the client
     * and server references. initialize must run again before commands reach a device.
     */
    fun cleanup() {
        Log.d(TAG, "Rydder op i CastMediaManager")
        stopPositionUpdates()
        // The listener is removed before the client reference is dropped; once the reference is
        // null, the listener could no longer be removed.
        remoteMediaClientListener?.let { remoteMediaClient?.removeListener(it) }
        remoteMediaClientListener = null
        remoteMediaClient = null
        coverArtServer?.stop()
        coverArtServer = null
    }
    
    // Utility methods
    fun getCurrentMediaInfo(): MediaInfo? {
        return remoteMediaClient?.mediaStatus?.mediaInfo
    }
    
    /**
     * True as soon as the last status names a media item, whatever the player state is, including
     * idle after the end of playback.
     */
    fun isMediaLoaded(): Boolean {
        return remoteMediaClient?.mediaStatus?.mediaInfo != null
    }
}
