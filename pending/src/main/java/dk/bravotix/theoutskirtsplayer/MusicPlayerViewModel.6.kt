package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.data.AppDatabase
import dk.bravotix.theoutskirtsplayer.data.FavoriteSong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val _favorites = MutableStateFlow<List<Song>>(emptyList())
    private val _messageText = MutableStateFlow<String?>(null)
    private val _currentSong = MutableStateFlow<Song?>(null)

    private val sortedSongs: StateFlow<List<Song>>

    // Add favorites functionality
    fun toggleFavorite(song: Song) {
        viewModelScope.launch {
            try {
                val database = AppDatabase.getDatabase(getApplication())
                val favoriteSongDao = database.favoriteSongDao()
                val currentFavorites = _favorites.value.toMutableList()

                // Debug: Log when we process songs with &
                if (song.name.contains("&")) {
                    android.util.Log.d("MusicPlayerViewModel", "ToggleFavorite for song with &: name='${song.name}', url='${song.url}'")
                }

                // Favorites are matched by url, not by name, so two songs with the same name are
                // separate favorites.
                if (currentFavorites.any { it.url == song.url }) {
                    // Fjern fra favoritter
                    currentFavorites.removeAll { it.url == song.url }
                    favoriteSongDao.deleteFavorite(FavoriteSong(song.name, song.url))
                    if (song.name.contains("&")) {
                        android.util.Log.d("MusicPlayerViewModel", "Removed from favorites")
                    }
                } else {
                    // Tilfoj til favoritter med næste tilgængelige order
                    val maxOrder = favoriteSongDao.getMaxOrder() ?: -1
                    // A missing max order (no stored favorites) falls back to -1, so the first
                    // favorite gets order 0. A max of 4 gives the new song order 5.
                    val newOrder = maxOrder + 1
                    favoriteSongDao.insertFavorite(FavoriteSong(song.name, song.url, order = newOrder))
                    currentFavorites.add(song)
                    if (song.name.contains("&")) {
                        android.util.Log.d("MusicPlayerViewModel", "Added to favorites with order: $newOrder")
                    }
                }
                // The in-memory list is replaced only after the database call returns. If the call
                // throws, the catch logs it and the list stays as it was.
                _favorites.value = currentFavorites
            } catch (e: Exception) {
                android.util.Log.e("MusicPlayerViewModel", "Fejl ved opdatering af favoritter", e)
            }
        }
    }

    fun isFavorite(song: Song): Boolean {
        // Reflects only toggles that have finished. A toggle still running in its coroutine is not
        // counted yet.
        return _favorites.value.any { it.url == song.url }
    }

    // Vis besked overlay (fjerner sig selv efter 3 sekunder)
    fun showMessage(message: String) {
        _messageText.value = message
        viewModelScope.launch {
            kotlinx.coroutines.delay(3000)
            // Clears only if no other message has replaced this one, so an older timer never hides
            // a newer message.
            if (_messageText.value == message) {
                _messageText.value = null
            }
        }
    }

    // Navigation funktioner baseret på sorteret liste
    fun playNextSong() {
        val songs = sortedSongs.value
        val currentIndex = songs.indexOfFirst { it.url == _currentSong.value?.url }
        // If the current song is not in the sorted list, nothing is played. A found index also
        // means the list is not empty.
        if (currentIndex != -1) {
            // Cirkulær fortsættelse
            val nextIndex = (currentIndex + 1) % songs.size
            // Wraps from the last song to the first. With 5 songs, index 4 goes to 0.
            val nextSong = songs[nextIndex]
            android.util.Log.d("MusicPlayerViewModel", "Next song: ${nextSong.name} (index $nextIndex in sorted list)")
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
            // Wraps from the first song to the last. With 5 songs, index 0 goes to 4.
            val prevSong = songs[prevIndex]
            android.util.Log.d("MusicPlayerViewModel", "Previous song: ${prevSong.name} (index $prevIndex in sorted list)")
            viewModelScope.launch {
                setCurrentSong(prevSong)
            }
        }
    }
}
