package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.data.AppDatabase
import dk.bravotix.theoutskirtsplayer.data.FavoriteSong
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val _favorites = MutableStateFlow<List<Song>>(emptyList())
    // Telemetry manager for server communication
    private val telemetryManager = TelemetryManager(application)
    
    // === SERVER FAVORITES DIALOG HÅNDTERING ===
    private val _showServerFavoritesDialog = MutableStateFlow(false)
    private val _serverFavoritesCount = MutableStateFlow(0)
    
    // === SERVER-SIDE FAVORITTER HÅNDTERING ===
    
    /**
     * Rydder alle favoritter på serveren
     */
    fun clearServerFavorites() {
        // Only the server copy is cleared, by syncing an empty list. Local favorites stay, and a
        // failure is only logged.
        viewModelScope.launch {
            try {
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
                
                // Any local favorite skips the server query entirely, so the dialog is only
                // offered on an empty local list.
                if (localFavorites.isNotEmpty()) {
                    Log.d("MusicPlayerViewModel", "Lokale favoritter findes, springer server-tjek over")
                    return@launch
                }
                
                Log.d("MusicPlayerViewModel", "Ingen lokale favoritter fundet, tjekker serveren...")
                
                val serverFavorites = telemetryManager.getServerFavorites()
                
                // A null and an empty server answer are treated alike: no dialog and no state
                // change.
                if (serverFavorites != null && serverFavorites.isNotEmpty()) {
                    Log.d("MusicPlayerViewModel", "Fandt ${serverFavorites.size} favoritter på serveren")
                    // The count is set before the flag, so whatever reacts to the dialog flag
                    // already sees the matching count.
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
                dao.deleteFavorite(FavoriteSong(song.name, song.url))

                // Fjern fra listen og opdater orderIndex
                val updated = _favorites.value.filterNot { it.url == song.url }
                // Reassigns orderIndex as 0..n-1 over what is left, keyed by name. Removing the
                // second of three favorites gives the other two 0 and 1, so no gap remains.
                updated.forEachIndexed { index, s ->
                    dao.updateOrder(s.name, index)
                }
                // The list is replaced only after every database write succeeds. If a write
                // throws, the list stays as it was.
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
                // Works from a snapshot of the list taken at start. Changes made to the list while
                // the deletes run are overwritten when the list is replaced.
                val currentFavorites = _favorites.value
                
                val missingSongs = currentFavorites.filter { it.missing }
                // With nothing missing, neither the database nor the list is touched.
                if (missingSongs.isEmpty()) return@launch
                
                // Fjern alle manglende numre fra databasen
                missingSongs.forEach { missingSong ->
                    dao.deleteFavorite(FavoriteSong(missingSong.name, missingSong.url))
                }
                
                // Opdater listen og orderIndex for de resterende favoritter
                val remainingFavorites = currentFavorites.filterNot { it.missing }
                remainingFavorites.forEachIndexed { index, song ->
                    dao.updateOrder(song.name, index)
                }
                _favorites.value = remainingFavorites
            } catch (e: Exception) {
                Log.e("MusicPlayerViewModel", "Fejl ved oprydning af manglende favoritter", e)
            }
        }
    }

}
