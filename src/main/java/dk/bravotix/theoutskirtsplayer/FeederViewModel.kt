/*
 * Holds the state of a browser for a remote song feeder as StateFlows for the UI. It has three
 * loaders: directory listings through FeederRepository, the latest songs through a direct HTTP
 * call, and song search. All three share one loadJob, so starting one cancels whichever is still
 * running. currentPath holds either a slash-joined server path or one of the sentinels
 * latest_songs and search_results, and navigation and reloading branch on that value. Root
 * directories are fetched separately into a plain field that no flow publishes.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class FeederViewModel : ViewModel() {
        /**
         * An empty string means the root. The sentinels latest_songs and search_results are view
         * markers, not server paths, and goToDirectory and reloadCurrentDirectory check for them
         * before building or reloading a path.
         */
        private val _currentPath = MutableStateFlow<String>("")
        val currentPath: StateFlow<String> = _currentPath.asStateFlow()

        /**
         * Holds a directory listing or search results; loadLatestSongs empties it because that
         * view reads latestSongs instead.
         */
        private val _entries = MutableStateFlow<List<FeederEntry>>(emptyList())
        val entries: StateFlow<List<FeederEntry>> = _entries.asStateFlow()

        /**
         * Only loadLatestSongs writes this, so it keeps the last latest-songs list while the user
         * browses directories or searches.
         */
        private val _latestSongs = MutableStateFlow<List<Song>>(emptyList())
        val latestSongs: StateFlow<List<Song>> = _latestSongs.asStateFlow()

        private val _isLoading = MutableStateFlow(false)
        val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

        /**
         * hasError and errorMessage are always set together; the message is the Danish text meant
         * for the user.
         */
        private val _hasError = MutableStateFlow(false)
        val hasError: StateFlow<Boolean> = _hasError.asStateFlow()

        private val _errorMessage = MutableStateFlow<String?>(null)
        val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

        private val feederUrl = "http://www.feeder.example/mp3s/stats/feeder.php"
        private val feederRepository = FeederRepository()

        // Debounce-tid for gentagne indlæsninger
        private val LOAD_DEBOUNCE_TIME = 500L // 500ms

        /**
         * A plain var rather than a flow, so observers are not told when loadRootEntries replaces
         * it; readers get whatever was last loaded.
         */
        private var _rootEntries: List<FeederDirectoryEntry> = emptyList()
        /**
         * Shared by loadDirectory and loadLatestSongs for debouncing; searchSongs neither reads
         * nor updates it.
         */
        private var lastLoadTime = 0L
        /**
         * Remembered so that reloadCurrentDirectory can repeat the search while currentPath is
         * search_results.
         */
        private var lastSearchQuery = ""
        /**
         * One slot shared by three loaders, so only the newest request can write the shared flows;
         * loadRootEntries runs outside it.
         */
        private var loadJob: Job? = null
        val rootEntries: List<FeederDirectoryEntry> get() = _rootEntries

        /**
         * Skips a repeat call for the path already shown. Example: "a" loads at t=1000 and sets
         * currentPath to "a"; "a" again at t=1300 gives 300 < 500 and is skipped, while "b" at
         * t=1300 goes ahead. currentPath changes only on success, so during a request the check
         * still compares against the previous path.
         */
        fun loadDirectory(path: String, deviceId: String? = null) {
            val now = System.currentTimeMillis()
            if (now - lastLoadTime < LOAD_DEBOUNCE_TIME && _currentPath.value == path) {
                Log.d("FeederViewModel", "Debouncing loadDirectory for path: $path")
                return
            }
            lastLoadTime = now
            // Cancel before launching, so a slower earlier response cannot overwrite the entries
            // of this newer request.
            loadJob?.cancel()
            loadJob = viewModelScope.launch {
                _isLoading.value = true
                _hasError.value = false
                _errorMessage.value = null

                // This branch only logs; no state is changed here.
                if (path != "latest_songs") {
                    Log.d("FeederViewModel", "Navigerer væk fra latest_songs - rydder cache")
                }

                // The repository returns a Result, and fold sends it to exactly one of the two
                // branches below.
                val result = feederRepository.getDirectoryEntries(path, deviceId)
                result.fold(
                    onSuccess = { entries ->
                        val allEntries = mutableListOf<FeederEntry>()
                        if (path.isEmpty()) {
                            // Tilføj latest_songs virtuel entry i root med korrekt path
                            allEntries.add(FeederDirectoryEntry("latest_songs", "latest_songs", "latest_songs"))
                        }
                        allEntries.addAll(entries)
                        _entries.value = allEntries
                        _currentPath.value = path
                        val newForDevice = allEntries.filterIsInstance<FeederMp3Entry>().count { it.isNew }
                        if (newForDevice > 0) {
                            Log.d("FeederViewModel", "📁 Mappe '$path': $newForDevice af ${allEntries.filterIsInstance<FeederMp3Entry>().size} sange er nye for denne enhed")
                        }
                        if (allEntries.isEmpty()) {
                            // At the root this cannot happen, because the virtual latest_songs
                            // entry is always added there, so only an empty subdirectory is
                            // flagged as an error.
                            _hasError.value = true
                            _errorMessage.value = "Ingen mapper eller filer fundet"
                        }
                    },
                    onFailure = { error ->
                        _entries.value = emptyList()
                        _hasError.value = true
                        _errorMessage.value = "Kunne ikke forbinde til serveren: ${error.message}"
                    }
                )
                // Reached after either fold branch, so the spinner is cleared on both success and
                // failure.
                _isLoading.value = false
            }
        }

        /**
         * Branches on the sentinels so each view repeats its own kind of request. A reload within
         * 500 ms of a load of the same path or of latest_songs is dropped by the debounce.
         */
        fun reloadCurrentDirectory(deviceId: String? = null) {
            when (_currentPath.value) {
                "latest_songs" -> loadLatestSongs(deviceId)
                "search_results" -> searchSongs(lastSearchQuery, deviceId)
                else -> loadDirectory(_currentPath.value, deviceId)
            }
        }

        fun goToRoot(deviceId: String? = null) {
            loadDirectory("", deviceId)
            // Set at once after launching, so the UI shows the root before the data arrives and
            // keeps it there even if the request fails.
            _currentPath.value = ""
        }

        fun goToDirectory(dir: String, deviceId: String? = null) {
            // Specialbehandling for latest_songs - generér direkte latest songs view
            if (dir == "latest_songs") {
                Log.d("FeederViewModel", "Navigerer til latest_songs - genindlæser for at sikre friske data")
                loadLatestSongs(deviceId)
                // Set right after launching rather than on success, so a second tap within 500 ms
                // meets the debounce check in loadLatestSongs and is skipped.
                _currentPath.value = "latest_songs"
                return
            }

            // Joins onto the current path only when that path is a real directory. Example:
            // "rock/80s" plus "live" gives "rock/80s/live", while search_results plus "pop" gives
            // "pop", a path taken from the root.
            val newPath = if (_currentPath.value.isNotEmpty() && _currentPath.value != "latest_songs" && _currentPath.value != "search_results") {
                "${_currentPath.value}/$dir"
            } else {
                dir
            }
            loadDirectory(newPath, deviceId)
        }

        fun loadLatestSongs(deviceId: String? = null) {
            val now = System.currentTimeMillis()
            // Same window and same shared timestamp as loadDirectory, but this call is skipped
            // only when the latest-songs view is already current.
            if (now - lastLoadTime < LOAD_DEBOUNCE_TIME && _currentPath.value == "latest_songs") {
                Log.d("FeederViewModel", "Debouncing loadLatestSongs - allerede indlæst for nyligt")
                return
            }
            lastLoadTime = now
            loadJob?.cancel()
            loadJob = viewModelScope.launch {
                try {
                    _isLoading.value = true
                    _hasError.value = false
                    _errorMessage.value = null
                    Log.d("FeederViewModel", "Indlæser nyeste sange...")

                    // Brug feeder.php til at hente nyeste sange
                    val urlBuilder = StringBuilder("$feederUrl?action=get_latest_songs")
                    // device_id is sent only when it is non-null and non-empty, URL-encoded so any
                    // character survives in the query string.
                    if (!deviceId.isNullOrEmpty()) {
                        urlBuilder.append("&device_id=${URLEncoder.encode(deviceId, "UTF-8")}")
                    }
                    val url = urlBuilder.toString()

                    // Brug withTimeout for at forhindre hængende søgninger
                    val result = kotlinx.coroutines.withTimeoutOrNull(20000L) { // 20 sekunder
                        withContext(Dispatchers.IO) {
                            val urlConnection = URL(url).openConnection() as HttpURLConnection
                            urlConnection.connectTimeout = 10000
                            urlConnection.readTimeout = 15000
                            urlConnection.requestMethod = "GET"
                            urlConnection.setRequestProperty("User-Agent", "TheOutskirtsPlayer-Android-FeederViewModel")

                            try {
                                val responseCode = urlConnection.responseCode
                                // A non-200 status becomes an exception that the generic catch
                                // turns into the connection error message, with the code included.
                                if (responseCode != HttpURLConnection.HTTP_OK) {
                                    throw Exception("HTTP error: $responseCode")
                                }

                                urlConnection.inputStream.bufferedReader().use { it.readText() }
                            } finally {
                                // Runs after the body is read or after the status check throws, so
                                // the connection is released on both paths.
                                urlConnection.disconnect()
                            }
                        }
                    } ?: throw Exception("Request timed out after 20 seconds")

                    // A malformed body or a missing success key throws JSONException, which lands
                    // in the generic catch below.
                    val json = JSONObject(result)
                    if (json.getBoolean("success")) {
                        val songsJson = json.getJSONArray("songs")
                        val songs = mutableListOf<Song>()
                        // name, url and lastModified are required, so one incomplete song aborts
                        // the whole list; isNew defaults to false when absent.
                        for (i in 0 until songsJson.length()) {
                            val obj = songsJson.getJSONObject(i)
                            val name = obj.getString("name")
                            val url = obj.getString("url")
                            val lastModified = obj.getLong("lastModified")
                            val isNew = obj.optBoolean("isNew", false)
                            val folder = extractFolderFromUrl(url)
                            songs.add(Song(name, url, false, null, lastModified, folder, isNew))
                            Log.d("FeederViewModel", "Indlæst sang: $name -> $url (folder: $folder, ny: $isNew)")
                        }
                        _latestSongs.value = songs
                        // Emptied so the latest-songs screen does not also show the previous
                        // directory's entries.
                        _entries.value = emptyList() // For latest songs bruger vi _latestSongs i stedet
                        Log.d("FeederViewModel", "Indlæst ${songs.size} nyeste sange")
                        val newForDevice = songs.count { it.isNew }
                        if (newForDevice > 0) {
                            Log.d("FeederViewModel", "🎵 Nyeste sange: $newForDevice af ${songs.size} sange er nye for denne enhed")
                        }
                    } else {
                        _latestSongs.value = emptyList()
                        _entries.value = emptyList()
                        _hasError.value = true
                        // Uses the server's error text when it is present, otherwise the fallback
                        // "Ukendt fejl".
                        _errorMessage.value = json.optString("error", "Ukendt fejl")
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that a job cancelled by a newer load ends quietly. Without this,
                    // the catch below would set an error and empty the lists the newer load is
                    // filling.
                    throw e
                } catch (e: Exception) {
                    Log.e("FeederViewModel", "Fejl ved indlæsning af nyeste sange", e)
                    _latestSongs.value = emptyList()
                    _entries.value = emptyList()
                    _hasError.value = true
                    _errorMessage.value = "Kunne ikke forbinde til serveren: ${e.message}"
                }
                _isLoading.value = false
            }
        }

        // Søgefunktionalitet
        fun searchSongs(query: String, deviceId: String? = null) {
            // Stored before the request runs, even if it later fails. This loader has no debounce,
            // so every call starts a new request.
            lastSearchQuery = query
            loadJob?.cancel()
            loadJob = viewModelScope.launch {
                try {
                    _isLoading.value = true
                    _hasError.value = false
                    _errorMessage.value = null

                    // Brug feeder.php søgefunktionalitet
                    val encodedQuery = URLEncoder.encode(query, "UTF-8")
                    // The query is always sent, encoded; an empty query is sent as query= with
                    // nothing after it.
                    val urlBuilder = StringBuilder("$feederUrl?action=search_songs&query=$encodedQuery")
                    if (!deviceId.isNullOrEmpty()) {
                        urlBuilder.append("&device_id=${URLEncoder.encode(deviceId, "UTF-8")}")
                    }
                    val url = urlBuilder.toString()
                    Log.d("FeederViewModel", "Søger efter: $query")

                    val result = withContext(Dispatchers.IO) {
                        readUrlText(url)
                    }

                    val json = JSONObject(result)
                    if (json.getBoolean("success")) {
                        val songsJson = json.getJSONArray("songs")
                        val songs = mutableListOf<Song>()
                        for (i in 0 until songsJson.length()) {
                            val obj = songsJson.getJSONObject(i)
                            val name = obj.getString("name")
                            val url = obj.getString("url")
                            val lastModified = obj.getLong("lastModified")
                            val isNew = obj.optBoolean("isNew", false)
                            // Search results carry no folder, unlike the latest songs, which
                            // derive one from their URL.
                            songs.add(Song(name, url, false, null, lastModified, null, isNew))
                        }

                        // Konvertere til FeederEntry format for ensartet visning
                        val searchEntries = songs.map { song ->
                            FeederMp3Entry(song.name, "", song.url, song.lastModified, 0, song.isNew)
                        }
                        _entries.value = searchEntries
                        // Switches only on success, so after a failed search
                        // reloadCurrentDirectory reloads the previous path instead of repeating
                        // the search.
                        _currentPath.value = "search_results"
                        Log.d("FeederViewModel", "Fandt ${songs.size} sange for søgning: $query")
                        val newForDevice = songs.count { it.isNew }
                        if (newForDevice > 0) {
                            Log.d("FeederViewModel", "🔍 Søgning '$query': $newForDevice af ${songs.size} sange er nye for denne enhed")
                        }
                    } else {
                        _entries.value = emptyList()
                        _hasError.value = true
                        _errorMessage.value = json.optString("error", "Ukendt fejl")
                    }

                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("FeederViewModel", "Fejl ved søgning", e)
                    _entries.value = emptyList()
                    _hasError.value = true
                    _errorMessage.value = "Kunne ikke forbinde til serveren: ${e.message}"
                } finally {
                    // The finally block clears the flag on every exit from this job, including
                    // cancellation.
                    _isLoading.value = false
                }
            }
        }

        fun getFullUrl(entry: FeederEntry): String {
            // The when has no else branch, which the compiler accepts only because these two types
            // cover every FeederEntry.
            return when (entry) {
                is FeederDirectoryEntry -> entry.url
                is FeederMp3Entry -> entry.url
            }
        }

        /**
         * Filters a snapshot of the current entries; the result does not update when entries
         * changes later.
         */
        fun getMp3Entries(): List<FeederMp3Entry> = _entries.value.filterIsInstance<FeederMp3Entry>()

        fun getDirectoryEntries(): List<FeederDirectoryEntry> = _entries.value.filterIsInstance<FeederDirectoryEntry>()

        /**
         * Not stored in loadJob and never touches isLoading or hasError, so it runs beside the
         * other loaders without affecting the UI flags.
         */
        fun loadRootEntries() {
            viewModelScope.launch {
                try {
                    // An empty path parameter asks the server for the root listing.
                    val url = "$feederUrl?action=list_directory&path="
                    Log.d("FeederViewModel", "Henter root entries fra: $url")

                    val result = withContext(Dispatchers.IO) {
                        readUrlText(url)
                    }

                    val json = JSONObject(result)
                    if (json.getBoolean("success")) {
                        val entriesJson = json.getJSONArray("entries")
                        val rootEntries = mutableListOf<FeederDirectoryEntry>()

                        for (i in 0 until entriesJson.length()) {
                            val obj = entriesJson.getJSONObject(i)
                            val type = obj.getString("type")
                            val name = obj.getString("name")
                            val path = obj.getString("path")

                            // Only directories are kept, and url is read only for them, so other
                            // entry types may omit it.
                            if (type == "directory") {
                                val entryUrl = obj.getString("url")
                                rootEntries.add(FeederDirectoryEntry(name, path, entryUrl))
                            }
                        }
                        // Replaced only on a successful response; when success is false, the
                        // earlier list stays.
                        _rootEntries = rootEntries
                        Log.d("FeederViewModel", "Indlæst ${rootEntries.size} root mapper")
                    }

                } catch (e: Exception) {
                    // Failures are only logged, and the previous root list stays in place.
                    Log.e("FeederViewModel", "Fejl ved indlæsning af root entries", e)
                    // Hvis vi ikke kan hente root entries, beholder vi den eksisterende liste
                }
            }
        }

        // Udtrækker mappenavn fra en sangs URL
        private fun extractFolderFromUrl(songUrl: String): String? {
            // Takes the first path segment after the marker, with repeated slashes allowed.
            // Example: ".../theoutskirtsmp3s/Rock/a.mp3" gives "Rock",
            // ".../theoutskirtsmp3s//a.mp3" gives segment "a.mp3", which contains a dot and so
            // gives "Rod-mappe", and a URL without the marker gives null.
            return try {
                // Første stisegment efter /theoutskirtsmp3s/
                val regex = """/theoutskirtsmp3s/+([^/]+)""".toRegex()
                val matchResult = regex.find(songUrl)
                if (matchResult != null) {
                    val folderPath = matchResult.groupValues[1]

                    // Hvis folderPath indeholder et punktum, er det en direkte fil i rod
                    if (folderPath.contains(".")) {
                        "Rod-mappe"
                    } else {
                        // Any first segment containing a dot takes the Rod-mappe branch above, so
                        // this returns only dot-free names.
                        folderPath
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.w("FeederViewModel", "Kunne ikke udtrække folder fra URL: $songUrl", e)
                null
            }
        }
    }
