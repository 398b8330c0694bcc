package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.ui.components.Notification
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.NotificationService
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * These managers are fetched once per ViewModel through getInstance with the application
     * context.
     */
    private val telemetryManager = TelemetryManager.getInstance(application)
    private val coverArtManager = CoverArtManager.getInstance(application)
    private val notificationService = NotificationService.getInstance(application)
    
    // State flows
    private val _currentSong = MutableStateFlow<Song?>(null)
    private val _favorites = MutableStateFlow<List<Song>>(emptyList())
    private val _coverArt = MutableStateFlow<ByteArray?>(null)

    // Notifications state flows
    private val _notifications = MutableStateFlow<List<Notification>>(emptyList())
    private val _hasUnreadNotifications = MutableStateFlow(false)
    private val _unreadNotificationCount = MutableStateFlow(0)
    
    /**
     * Markerer en specifik notifikation som læst
     */
    fun markNotificationAsRead(notificationId: Long) {
        viewModelScope.launch {
            try {
                val deviceId = telemetryManager.getDeviceId()
                val success = notificationService.markAsRead(deviceId, listOf(notificationId))
                
                // Local state changes only after the server confirms. On false or on an exception
                // the list and counters keep their old values.
                if (success) {
                    // Opdater lokal state
                    val updatedNotifications = _notifications.value.map { notification ->
                        if (notification.id == notificationId) {
                            // copy keeps every other field and replaces the item, so the list
                            // handed to the flow is a new list and collectors see the change.
                            notification.copy(isRead = true)
                        } else {
                            notification
                        }
                    }
                    _notifications.value = updatedNotifications
                    // The count is recomputed from the whole list rather than decremented, so an
                    // id that was already read or is not in the list leaves the count correct.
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
                val success = notificationService.markAllAsRead(deviceId)
                
                if (success) {
                    // Opdater lokal state
                    val updatedNotifications = _notifications.value.map { notification ->
                        notification.copy(isRead = true)
                    }
                    _notifications.value = updatedNotifications
                    // Every item was just marked read, so zero is set directly instead of
                    // counting. An empty list also ends up at zero and false.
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
                val success = notificationService.deleteNotification(deviceId, notificationId)
                
                if (success) {
                    // Fjern fra lokal state
                    val updatedNotifications = _notifications.value.filter { it.id != notificationId }
                    _notifications.value = updatedNotifications
                    // The counters follow the filtered list, so deleting an unread item lowers the
                    // count and deleting a read one does not.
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
     * Encodes each URL path segment separately.
     * Uses java.net.URI to handle only the path part.
     */
    private fun encodeUrlPath(path: String): String {
        // Each segment is quoted on its own so the separating slashes survive; for example "a
        // b/c#d" becomes "a%20b/c%23d". Empty segments from leading or doubled slashes stay empty.
        return path.split("/").joinToString("/") { segment ->
            java.net.URI(null, null, segment, null).rawPath
        }
    }
    
    /**
     * Generates waveform for a specific song
     */
    private fun generateWaveformForSong(song: Song) {
        viewModelScope.launch {
            try {
                Log.d("MusicPlayerViewModel", "Generating waveform for: ${song.name}")
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Error generating waveform for ${song.name}", e)
            }
        }
    }
    
    /**
     * Markerer en favorit som manglende filer
     */
    fun markFavoriteAsMissing(song: Song) {
        // A copy is edited and assigned, because changing the current list in place would not make
        // the StateFlow emit.
        val currentFavorites = _favorites.value.toMutableList()
        // Favorites are matched by url, and only the first match is marked. With no match nothing
        // is emitted.
        val index = currentFavorites.indexOfFirst { it.url == song.url }
        if (index != -1) {
            currentFavorites[index] = currentFavorites[index].copy(isMissing = true)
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
                // With no current song the launch ends here and the shown cover art stays.
                val currentSong = _currentSong.value ?: return@launch
                Log.d("MusicPlayerViewModel", "Tvinger genindlæsning af cover art for: ${currentSong.name}")
                
                // Tvinger genindlæsning ved at kalde getCoverArt direkte
                val newCoverArt = coverArtManager.getCoverArt(currentSong.url)
                // A null result clears any art already shown.
                _coverArt.value = newCoverArt
                
                Log.d("MusicPlayerViewModel", "Cover art genindlæst: ${newCoverArt != null}")
                
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved genindlæsning af cover art", e)
            }
        }
    }
}
