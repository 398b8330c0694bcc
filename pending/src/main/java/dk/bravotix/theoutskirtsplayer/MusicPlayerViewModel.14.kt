package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    private val telemetryManager = TelemetryManager(application)

    /**
     * Navigate to latest songs
     */
    fun navigateToLatestSongs() {
        viewModelScope.launch {
            // Failures returned as a Result go to onFailure; this catch covers exceptions thrown
            // directly, such as from getDeviceId or inside the success branch.
            try {
                Log.d(TAG, "Navigating to latest songs")
                val deviceId = telemetryManager.getDeviceId()
                val repository = FeederRepository()
                repository.getLatestSongs(deviceId).fold(
                    onSuccess = { latestSongs ->
                        if (latestSongs.isEmpty()) {
                            Log.d(TAG, "No latest songs found")
                            // fold is inline, so this return leaves the whole launch block; an
                            // empty result keeps the previous song list and current song.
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

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Also matches when a supertype of MusicPlayerViewModel is requested.
            if (modelClass.isAssignableFrom(MusicPlayerViewModel::class.java)) {
                // The context must be the Application itself; any other Context makes this cast
                // throw.
                return MusicPlayerViewModel(context as Application) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "MusicPlayerViewModel"
    }
}
