package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class MusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _hasLoadingError = MutableStateFlow(false)
    private val _loadingErrorMessage = MutableStateFlow<String?>(null)
    private var allMp3Urls: List<String> = emptyList() // Global liste af alle MP3 URLs
    private val telemetryManager = TelemetryManager.getInstance(application)
    // Funktion til at hente root-sange via feeder API (asynkron)
    suspend fun fetchRootSongsFromFeeder(): Unit =
        withContext(Dispatchers.IO) {
            // Flags are reset before the request so a previous error is not still shown while the
            // new load runs.
            _isLoading.value = true
            _hasLoadingError.value = false
            _loadingErrorMessage.value = null

            try {
                val feederRepository = FeederRepository()
                val result = feederRepository.getRootSongs()

                result
                    .onSuccess { songs ->
                        Log.d("MusicPlayerViewModel", "Hentet ${songs.size} root-sange via feeder API")

                        // Opdater songs liste med root-sange
                        _songs.value = songs
                        val rootUrls = songs.map { it.url }
                        // Appends and de-duplicates while keeping first-seen order, e.g. [a, b] +
                        // [b, c] gives [a, b, c].
                        allMp3Urls = (allMp3Urls + rootUrls).distinct()
                        Log.d("MusicPlayerViewModel", "Tilføjet root-sange til allMp3Urls, total: ${allMp3Urls.size} URLs")

                        // Indlæs favoritter efter sange er hentet
                        loadFavorites()

                        // An empty root list is reported as an error even though the request
                        // itself succeeded.
                        if (songs.isEmpty()) {
                            _hasLoadingError.value = true
                            _loadingErrorMessage.value = "Ingen sange fundet i root-mappen"
                        }
                    }.onFailure { exception ->
                        Log.e("MusicPlayerViewModel", "Fejl ved hentning af root-sange", exception)
                        // On failure the visible list is cleared, but allMp3Urls keeps the URLs
                        // gathered earlier.
                        _songs.value = emptyList()
                        _hasLoadingError.value = true
                        _loadingErrorMessage.value = "Kunne ikke forbinde til serveren: ${exception.message}"
                    }
            } finally {
                // In finally so the loading flag also clears when getRootSongs or a callback
                // throws.
                _isLoading.value = false
            }
        }

    // Sæt sange i afspilleren; deres URLs tilføjes til de eksisterende (append, ikke replace)
    fun updateSongs(newSongs: List<Song>) {
        _songs.value = newSongs
        // Gem alle MP3 URLs globalt
        val newUrls = newSongs.map { it.url }
        // Unlike replaceSongs, URLs from earlier calls stay in allMp3Urls even when those songs
        // leave _songs.
        allMp3Urls = (allMp3Urls + newUrls).distinct() // Tilføj nye URLs til eksisterende
        Log.d("MusicPlayerViewModel", "Added songs: ${newSongs.size} songs, total allMp3Urls: ${allMp3Urls.size} URLs")

        // Opdater afspilningslisten med de sorterede sange
        updateQueueWithSortedSongs()

        // Indlæs favoritter efter sange er opdateret
        loadFavorites()
    }

    // Erstat sange i afspilleren
    fun replaceSongs(newSongs: List<Song>) {
        // Both the visible list and allMp3Urls are replaced here, so URLs from earlier calls are
        // dropped.
        _songs.value = newSongs
        // Erstat alle MP3 URLs globalt
        allMp3Urls = newSongs.map { it.url }
        Log.d("MusicPlayerViewModel", "Replaced songs: ${newSongs.size} songs, allMp3Urls: ${allMp3Urls.size} URLs")

        // Opdater afspilningslisten med de sorterede sange
        updateQueueWithSortedSongs()

        // Indlæs favoritter efter sange er opdateret
        loadFavorites()
    }

    // Indlæs favoritter fra Room database
    fun loadFavorites() {
        // Each call starts its own collector, which keeps updating _favoriteUrls on every database
        // change until viewModelScope is cancelled.
        viewModelScope.launch {
            try {
                val db = dk.bravotix.theoutskirtsplayer.data.AppDatabase
                    .getDatabase(getApplication())
                val favoriteDao = db.favoriteSongDao()

                // Hent favoritter og konverter til Set
                favoriteDao.getAllFavorites().collect { favoriteSongs ->
                    val favoriteUrls = favoriteSongs.map { it.songUrl }.toSet()
                    _favoriteUrls.value = favoriteUrls
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af favoritter", e)
            }
        }
    }

    // Indlæs favoritter fra serveren og gem lokalt
    fun loadFavoritesFromServer() {
        viewModelScope.launch {
            try {
                android.util.Log.d("MusicPlayerViewModel", "Indlæser favoritter fra serveren...")
                val serverFavorites = telemetryManager.getServerFavorites()
                
                // A null or empty server list leaves local favorites untouched rather than
                // clearing them.
                if (serverFavorites != null && serverFavorites.isNotEmpty()) {
                    android.util.Log.d("MusicPlayerViewModel", "Fandt ${serverFavorites.size} favoritter på serveren")
                    val db = dk.bravotix.theoutskirtsplayer.data.AppDatabase.getDatabase(getApplication())
                    val favoriteDao = db.favoriteSongDao()
                    
                    // Slet alle eksisterende favoritter lokalt først
                    val existingFavorites = favoriteDao.getAllFavorites().first()
                    // Every local favorite is deleted first, so afterwards the table holds exactly
                    // the server list.
                    existingFavorites.forEach { favorite ->
                        favoriteDao.deleteFavorite(favorite)
                    }
                    
                    // Indsæt favoritter fra serveren
                    serverFavorites.forEachIndexed { index, (url, name) ->
                        val favoriteSong = dk.bravotix.theoutskirtsplayer.data.FavoriteSong(
                            songUrl = url,
                            songName = name,
                            position = index
                        )
                        // position comes from the server list index, so the server order is kept,
                        // starting at 0.
                        favoriteDao.insertFavorite(favoriteSong)
                    }
                    
                    // Opdater favoritter i UI
                    loadFavorites()
                    
                    android.util.Log.d("MusicPlayerViewModel", "Favoritter indlæst fra serveren og gemt lokalt")
                } else {
                    android.util.Log.d("MusicPlayerViewModel", "Ingen favoritter fundet på serveren")
                }
            } catch (e: Exception) {
                android.util.Log.e("MusicPlayerViewModel", "Fejl ved indlæsning af favoritter fra serveren", e)
            }
        }
    }
}
