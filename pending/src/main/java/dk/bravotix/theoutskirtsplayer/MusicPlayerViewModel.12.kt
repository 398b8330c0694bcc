package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.cast.CastDevice
import dk.bravotix.theoutskirtsplayer.cast.CastManager
import dk.bravotix.theoutskirtsplayer.ui.components.Notification
import dk.bravotix.theoutskirtsplayer.ui.components.SortOrder
import dk.bravotix.theoutskirtsplayer.utils.KEY_SHOW_SORT_OPTIONS
import dk.bravotix.theoutskirtsplayer.utils.NotificationService
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.saveSetting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    // Current song
    private val _currentSong = MutableStateFlow<Song?>(null)

    // Real-time audio data
    private val _realTimeAudioData = MutableStateFlow<List<Float>>(emptyList())
    
    // Cast related
    private var castManager: CastManager? = null
    private val _isCastConnected = MutableStateFlow(false)
    private val _connectedCastDevice = MutableStateFlow<CastDevice?>(null)
    
    // Cast play tracking for telemetri
    private var castPlayStartTime: Long = 0
    private var currentCastSongName: String? = null
    private var currentCastSongUrl: String? = null
    
    // Current playback position and duration for telemetry
    private val _currentPosition = MutableStateFlow(0L)

    private val _currentDuration = MutableStateFlow(0L)

    // Telemetry manager
    private val telemetryManager = TelemetryManager(application)

    // Notification service
    private val notificationService = NotificationService(application)

    // Sort options
    private val _showSortOptions = MutableStateFlow(false)

    // Sort order
    private val _sortOrder = MutableStateFlow(SortOrder.DATE_NEWEST)
    private var currentRandomOrder: List<Song>? = null // Cache for current random order

    // Shuffle trigger for random sort
    private val _shuffleTrigger = MutableStateFlow(0)

    // Notifications
    private val _notifications = MutableStateFlow<List<Notification>>(emptyList())
    private val _hasUnreadNotifications = MutableStateFlow(false)
    private val _unreadNotificationCount = MutableStateFlow(0)
    private val _showNotificationDialog = MutableStateFlow(false)

    fun setShowSortOptions(enabled: Boolean) {
        // The flag is updated before saving, so the UI changes even if persisting fails; a failure
        // is only logged.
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
        val oldOrder = _sortOrder.value
        _sortOrder.value = newSortOrder
        Log.d("MusicPlayerViewModel", "Sort order changed from $oldOrder to $newSortOrder")

        // If switching to random, clear current order to force new shuffle
        if (newSortOrder == SortOrder.RANDOM && oldOrder != SortOrder.RANDOM) {
            currentRandomOrder = emptyList()
            Log.d("MusicPlayerViewModel", "Cleared random order for new shuffle")
        }

        // Update queue when sort order changes
        updateQueueWithSortedSongs()
    }

    /**
     * Does nothing unless the order is RANDOM. Incrementing gives the StateFlow a new, distinct
     * value, so collectors are notified even when nothing else changed.
     */
    fun shuffleRandomOrder() {
        if (_sortOrder.value == SortOrder.RANDOM) {
            currentRandomOrder = emptyList()
            _shuffleTrigger.value = _shuffleTrigger.value + 1
            Log.d("MusicPlayerViewModel", "Manually shuffled random order - trigger incremented to ${_shuffleTrigger.value}")
        }
    }

    private fun updateQueueWithSortedSongs() {
        viewModelScope.launch {
            getSortedSongs().value.let { sortedSongs ->
                if (sortedSongs.isNotEmpty()) {
                    Log.d("MusicPlayerViewModel", "Updating queue with sorted songs: ${sortedSongs.size} songs")

                    // Find the index of the current song in the sorted list
                    val currentIndex = _currentSong.value?.let { currentSong ->
                        sortedSongs.indexOfFirst { it.url == currentSong.url }
                    } ?: -1

                    // Update Cast queue if connected and current song found
                    if (_isCastConnected.value && currentIndex != -1) {
                        getCastManager()?.updateSongQueue(sortedSongs, currentIndex)
                    }
                    Log.d("MusicPlayerViewModel", "Queue updated with sorted songs, current song index: $currentIndex")
                }
            }
        }
    }

    fun updateRealTimeAudioData(audioData: List<Float>) {
        _realTimeAudioData.value = audioData
    }

    /**
     * Ekstraherer mappe fra song URL
     */
    private fun extractFolderFromUrl(url: String): String {
        try {
            // Takes the first path segment after "theoutskirtsmp3s", allowing repeated slashes.
            // For ".../theoutskirtsmp3s/Live/a.mp3" this gives "Live". For
            // ".../theoutskirtsmp3s/a.mp3" it gives "a.mp3", which has a dot and becomes
            // "Rod-mappe". A URL without the segment gives "Ukendt mappe".
            val pattern = "/theoutskirtsmp3s/+([^/]+)".toRegex()
            val match = pattern.find(url)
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
    private fun recordCastPlayStop() {
        try {
            // Sikker check med ekstra validering
            if (castPlayStartTime <= 0 || currentCastSongName == null || currentCastSongUrl == null) {
                Log.d("MusicPlayerViewModel", "Springer Cast play stop over - manglende data: " +
                        "startTime=$castPlayStartTime, songName=$currentCastSongName, songUrl=$currentCastSongUrl")
                return
            }
            
            // Wall-clock time since the cast play started, truncated to whole seconds (4_999 ms
            // counts as 4).
            val duration = ((System.currentTimeMillis() - castPlayStartTime) / 1000).toInt()

            Log.d("MusicPlayerViewModel", "=== CAST PLAY STOP TELEMETRI ===")
            Log.d("MusicPlayerViewModel", "Cast song: $currentCastSongName")
            Log.d("MusicPlayerViewModel", "Cast device: ${_connectedCastDevice.value?.friendlyName ?: "NULL"}")
            Log.d("MusicPlayerViewModel", "Play duration: ${duration}s")

            // Gem lokale værdier for thread-safety
            val songName = currentCastSongName!!
            val songUrl = currentCastSongUrl!!
            val deviceName = _connectedCastDevice.value?.friendlyName

            Log.d("MusicPlayerViewModel", "Lokale værdier gemt - songName: $songName, songUrl: $songUrl")

            // Brug coroutine med lokale variabler i stedet for class properties
            viewModelScope.launch {
                try {
                    Log.d("MusicPlayerViewModel", "Starter telemetri registrering...")
                    val telemetryManager = TelemetryManager(getApplication())

                    Log.d("MusicPlayerViewModel", "Udtrækker folder fra URL: $songUrl")

                    // Udtræk mappe fra URL
                    val folder = extractFolderFromUrl(songUrl)

                    Log.d("MusicPlayerViewModel", "Folder udtrukket: $folder")

                    // Beregn completion percentage
                    val completionPercentage = if (_currentDuration.value > 0) {
                        ((_currentPosition.value / 1000).toInt().toFloat() / (_currentDuration.value / 1000) * 100f)
                            .coerceIn(0f, 100f)
                    } else {
                        0f
                    }

                    Log.d("MusicPlayerViewModel", "Completion percentage: ${completionPercentage}%")

                    telemetryManager.recordPlayEvent(
                        songName = songName,
                        songUrl = songUrl,
                        eventType = "play_stop",
                        positionSeconds = (_currentPosition.value / 1000).toInt(),
                        durationSeconds = duration,
                        completionPercentage = completionPercentage,
                        deviceName = deviceName,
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
                val notifications = notificationService.getNotifications(deviceId, includeRead = true)
                // The unread count and the unread flag come from the same fetched list, so the
                // flag is true exactly when the count is above zero.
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
}
