/*
 * Fetches directory listings and song lists from a remote feeder.php endpoint over HTTP GET and
 * turns the JSON replies into FeederEntry and Song objects. Each public suspend method builds a
 * query string with an action and an optional URL-encoded device_id, passes it to makeHttpRequest,
 * then parses the body. makeHttpRequest runs the blocking HttpURLConnection work on Dispatchers.IO
 * and turns non-200 codes, exceptions and timeouts into null. Callers always get a Result, never a
 * thrown exception. The only state shared between calls is the fixed URL and the timeout
 * constants.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Repository class for communicating with feeder.php backend
 */
class FeederRepository {
    /**
     * Base endpoint for every request; each method appends its own query string, starting with
     * "?action=".
     */
    private val feederUrl = "http://feeder.example/mp3s/stats/feeder.php"
    
    /**
     * The socket limits apply to each phase separately, so connect (10 s) plus a slow read (15 s)
     * can exceed the 20 s overall limit passed to withTimeoutOrNull.
     */
    companion object {
        private const val OVERALL_TIMEOUT = 20000L // 20 sekunder total timeout for alle requests
        private const val CONNECTION_TIMEOUT = 10000 // 10 sekunder til connection
        private const val READ_TIMEOUT = 15000 // 15 sekunder til read
    }
    
    /**
     * Make HTTP GET request with an overall timeout; returns null on timeout or error
     */
    private suspend fun makeHttpRequest(url: String): String? {
        // withTimeoutOrNull yields null when the limit passes, the same value as an HTTP or
        // network failure, so callers cannot tell a timeout from other errors.
        return withTimeoutOrNull(OVERALL_TIMEOUT) {
            withContext(Dispatchers.IO) {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = CONNECTION_TIMEOUT
                    connection.readTimeout = READ_TIMEOUT
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("User-Agent", "TheOutskirtsPlayer-Android")
                    
                    val responseCode = connection.responseCode
                    // Only status 200 returns a body; any other code, including other 2xx codes,
                    // is logged and gives null.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // use closes the reader even if readText throws, and the whole body is
                        // read into memory as one String.
                        connection.inputStream.bufferedReader().use { reader ->
                            reader.readText()
                        }
                    } else {
                        Log.e("FeederRepository", "HTTP error: $responseCode")
                        null
                    }
                } catch (e: Exception) {
                    Log.e("FeederRepository", "Network request failed: ${e.message}")
                    null
                } finally {
                    // Runs on success, error and exception alike, so the connection is released
                    // before the result leaves the IO context.
                    connection?.disconnect()
                }
            }
        }
    }
    /**
     * Get directory entries from feeder.php
     */
    suspend fun getDirectoryEntries(path: String, deviceId: String? = null): Result<List<FeederEntry>> {
        return withContext(Dispatchers.IO) {
            try {
                // URLEncoder does form encoding, so a path like "Live Sets/A" is sent as
                // "Live+Sets%2FA"; the server must decode it the same way.
                val encodedPath = URLEncoder.encode(path, "UTF-8")
                var url = "${feederUrl}?action=list_directory&path=$encodedPath"
                
                // A null or empty deviceId leaves out the device_id parameter entirely rather than
                // sending an empty value.
                if (!deviceId.isNullOrEmpty()) {
                    val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
                    url += "&device_id=$encodedDeviceId"
                }
                
                Log.d("FeederRepository", "Fetching URL: $url")
                
                val response = makeHttpRequest(url)
                if (response == null) {
                    Log.e("FeederRepository", "Failed to get directory entries from server (timeout or network error)")
                    // return@withContext leaves only the IO block, whose value becomes this
                    // method's result.
                    return@withContext Result.failure(Exception("Network request failed or timed out"))
                }
                // A body that is not a JSON object makes JSONObject throw; the catch below turns
                // that into a failure carrying the parse exception.
                val jsonResponse = JSONObject(response)
                
                // A missing "success" key throws rather than counting as false, so it also ends up
                // as a failure through the catch.
                if (jsonResponse.getBoolean("success")) {
                    val entriesArray = jsonResponse.getJSONArray("entries")
                    val entries = mutableListOf<FeederEntry>()
                    
                    for (i in 0 until entriesArray.length()) {
                        val entryJson = entriesArray.getJSONObject(i)
                        val type = entryJson.getString("type")
                        val name = entryJson.getString("name")
                        // getString throws on a missing field, so one malformed entry fails the
                        // whole listing instead of being dropped.
                        val entryPath = entryJson.getString("path")
                        
                        // Unknown entry types are skipped
                        entries.add(when (type) {
                            "directory" -> FeederDirectoryEntry(
                                name = name,
                                path = entryPath,
                                url = entryJson.getString("url")
                            )
                            "mp3" -> FeederMp3Entry(
                                name = name,
                                path = entryPath,
                                url = entryJson.getString("url"),
                                lastModified = entryJson.getLong("lastModified"),
                                size = entryJson.getLong("size"),
                                isNew = entryJson.optBoolean("isNew", false)
                            )
                            else -> continue
                        })
                    }
                    
                    // An empty "entries" array gives success with an empty list, not a failure.
                    Result.success(entries)
                } else {
                    // When the server reports success=false without an "error" string, the fixed
                    // fallback text becomes the exception message.
                    val error = jsonResponse.optString("error", "Unknown error from feeder")
                    Log.e("FeederRepository", "Feeder error: $error")
                    Result.failure(Exception(error))
                }
                
            } catch (e: Exception) {
                Log.e("FeederRepository", "Failed to fetch/parse directory", e)
                // Any exception thrown inside the try, from encoding, JSON parsing or an entry
                // field, reaches the caller as the failure value.
                Result.failure(e)
            }
        }
    }
    /**
     * Get root songs from feeder.php
     */
    suspend fun getRootSongs(deviceId: String? = null): Result<List<Song>> {
        return withContext(Dispatchers.IO) {
            try {
                // Sends the same get_latest_songs action as getLatestSongs, so both methods
                // receive the same kind of list for the same device.
                var url = "${feederUrl}?action=get_latest_songs"
                if (!deviceId.isNullOrEmpty()) {
                    val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
                    url += "&device_id=$encodedDeviceId"
                }
                Log.d("FeederRepository", "Fetching root songs from: $url")
                
                val response = makeHttpRequest(url)
                if (response == null) {
                    Log.e("FeederRepository", "Failed to get response from server (timeout or network error)")
                    return@withContext Result.failure(Exception("Network request failed or timed out"))
                }
                val jsonResponse = JSONObject(response)
                
                if (jsonResponse.getBoolean("success")) {
                    val songsArray = jsonResponse.getJSONArray("songs")
                    val songs = mutableListOf<Song>()
                    
                    for (i in 0 until songsArray.length()) {
                        val songJson = songsArray.getJSONObject(i)
                        // name and url are required and throw if absent; isNew defaults to false
                        // and lastModified to 0 when missing.
                        val song = Song(
                            name = songJson.getString("name"),
                            url = songJson.getString("url"),
                            isNew = songJson.optBoolean("isNew", false),
                            lastModified = songJson.optLong("lastModified", 0L),
                        )
                        songs.add(song)
                        // Logs every song, so a long list produces one debug line per entry.
                        Log.d("FeederRepository", "Tilføjet root sang: ${song.name} -> ${song.url} (ny: ${song.isNew})")
                    }
                    
                    Log.d("FeederRepository", "Hentet ${songs.size} root sange via feeder API")
                    Result.success(songs)
                } else {
                    val error = jsonResponse.optString("error", "Unknown error from feeder")
                    Log.e("FeederRepository", "Feeder error: $error")
                    Result.failure(Exception(error))
                }
                
            } catch (e: Exception) {
                Log.e("FeederRepository", "Failed to fetch root songs", e)
                Result.failure(e)
            }
        }
    }
    
    /**
     * Get latest songs from feeder.php
     */
    suspend fun getLatestSongs(deviceId: String? = null): Result<List<Song>> {
        return withContext(Dispatchers.IO) {
            try {
                var url = "${feederUrl}?action=get_latest_songs"
                if (!deviceId.isNullOrEmpty()) {
                    val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
                    url += "&device_id=$encodedDeviceId"
                }
                Log.d("FeederRepository", "Fetching latest songs from: $url")

                // A null response comes from a timeout, a non-200 status or a network exception,
                // and all three map to the same failure message.
                val response = makeHttpRequest(url)
                if (response == null) {
                    Log.e("FeederRepository", "Failed to get latest songs from server (timeout or network error)")
                    return@withContext Result.failure(Exception("Network request failed or timed out"))
                }
                val jsonResponse = JSONObject(response)
                
                if (jsonResponse.getBoolean("success")) {
                    val songsArray = jsonResponse.getJSONArray("songs")
                    val songs = mutableListOf<Song>()

                    for (i in 0 until songsArray.length()) {
                        val songJson = songsArray.getJSONObject(i)
                        // Parsed exactly as in getRootSongs; this method differs from it only in
                        // its log messages.
                        val song = Song(
                            name = songJson.getString("name"),
                            url = songJson.getString("url"),
                            isNew = songJson.optBoolean("isNew", false), // Behold isNew flag for new badge
                            lastModified = songJson.optLong("lastModified", 0L),
                        )
                        songs.add(song)
                    }
                    // The count includes every song in the array, since none are filtered out.
                    Log.d("FeederRepository", "Successfully fetched ${songs.size} latest songs")
                    Result.success(songs)
                } else {
                    val error = jsonResponse.optString("error", "Unknown error from feeder")
                    Log.e("FeederRepository", "Feeder error: $error")
                    Result.failure(Exception(error))
                }
                
            } catch (e: Exception) {
                // JSON errors, such as "songs" missing while success is true, surface here as
                // failures carrying the original exception.
                Log.e("FeederRepository", "Failed to fetch latest songs", e)
                Result.failure(e)
            }
        }
    }
}
