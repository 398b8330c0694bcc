/*
 * Sends a music player's listening telemetry, favorites, ratings and comments to a remote stats
 * endpoint, and reads statistics back from it. Each network method builds a JSON body or query
 * string tagged with the cached ID from getDeviceId. It then hands the request to sendPostRequest
 * or sendGetRequest, which run blocking OkHttp calls on Dispatchers.IO and return the response
 * body or null. POST callers count a call as successful only when the body text contains the
 * compact marker "success":true. GET callers parse the body into JSON. Network and parsing
 * failures are logged and returned as false or null rather than thrown.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built directly, it keeps whatever Context it is given. getInstance passes the application
 * context instead, so the shared instance does not hold on to an Activity.
 */
class TelemetryManager(private val context: Context) {
    companion object {
        private const val TAG = "TelemetryManager"
        /**
         * Every request appends "?action=<name>" to this base, and GET calls add further
         * "&key=value" pairs, so the base must carry no query string of its own.
         */
        private const val STATS_BASE_URL = "https://stats.example/mp3s/stats/stats.php"
        /**
         * Used for the connect, read and write timeouts alike, so each phase of a stalled call
         * gives up after this many seconds and the request resolves to null.
         */
        private const val TIMEOUT_SECONDS = 10L
        
        // Event types
        const val EVENT_PLAY_START = "play_start"
        /**
         * Like EVENT_PLAY_START, these are sent verbatim as event_type by recordPlayEvent.
         * Changing a value changes what the server receives, not just a local label.
         */
        const val EVENT_PLAY_PAUSE = "play_pause"
        const val EVENT_PLAY_RESUME = "play_resume"
        const val EVENT_PLAY_STOP = "play_stop"
        const val EVENT_PLAY_COMPLETE = "play_complete"
        
        // Activity types for live status
        const val ACTIVITY_IDLE = "idle"
        /**
         * Like ACTIVITY_IDLE, these values go verbatim into activity_type in updateActivity.
         * Nothing in this class checks that a caller passes one of them.
         */
        const val ACTIVITY_LOADING = "loading"
        const val ACTIVITY_PLAYING = "playing"
        const val ACTIVITY_PAUSED = "paused"
        const val ACTIVITY_SEEKING = "seeking"
        const val ACTIVITY_BROWSING = "browsing"
        const val ACTIVITY_BACKGROUND = "background"
        const val ACTIVITY_APP_CLOSED = "app_closed"
        const val ACTIVITY_CASTING = "casting"

        /**
         * Volatile lets a thread that reads a non-null instance outside the lock also see the
         * fully constructed object. The double-checked pattern in getInstance depends on this.
         */
        @Volatile
        private var instance: TelemetryManager? = null

        /** One shared instance on the application context. */
        fun getInstance(context: Context): TelemetryManager = instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating and publishing their own instance.
            instance ?: TelemetryManager(context.applicationContext).also { instance = it }
        }
    }
    
    /**
     * One client serves every request from this instance, so connections and threads are reused
     * instead of being set up per call.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    
    /**
     * Every POST body is tagged with this JSON content type and UTF-8 charset, so song names with
     * non-ASCII characters are encoded consistently.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Filled on the first getDeviceId call and never cleared, so every later request from this
     * instance sends the same ID, even if the underlying source changes.
     */
    private var cachedDeviceId: String? = null
    
    /**
     * Hent stabilt device ID med flere fallback-strategier
     */
    fun getDeviceId(): String {
        // After the first call this returns at once, so the settings lookup and the fallback
        // hashing each happen at most once per instance under normal sequential use.
        cachedDeviceId?.let { return it }
        
        val deviceId = try {
            // Primær strategi: Android ID
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // A null, empty or listed value falls through to generateFallbackDeviceId. Any other
            // string is used exactly as the system returns it.
            if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                // Android ID er tilgængelig og ikke den kendte problem-ID
                androidId
            } else {
                // Fallback: Brug device-specifik data
                generateFallbackDeviceId()
            }
        } catch (e: Exception) {
            // A thrown lookup is treated the same as an unusable value: it is logged and replaced
            // by the fallback, so this method always yields a string.
            Log.e(TAG, "Fejl ved hentning af device ID: ${e.message}")
            generateFallbackDeviceId()
        }
        
        // The chosen ID is cached whichever branch produced it, including the fallback.
        cachedDeviceId = deviceId
        Log.d(TAG, "Device ID: $deviceId")
        return deviceId
    }
    
    /**
     * Generer fallback device ID baseret på device-specifik data
     */
    private fun generateFallbackDeviceId(): String {
        // The fallback is deterministic for a given manufacturer, model and serial.
        // String.hashCode is fixed by the platform, so the same device yields the same ID on every
        // launch.
        val deviceData = "${Build.MANUFACTURER}_${Build.MODEL}_${Build.SERIAL}"
        // Int.toString(16) keeps the sign, so a negative hash gives an ID such as "fallback_-1f3a"
        // rather than a two's-complement hex string.
        val hashCode = deviceData.hashCode().toString(16)
        return "fallback_$hashCode"
    }
    
    /**
     * Registrer enhed ved app start
     */
    suspend fun registerDevice(): Boolean {
            // Reads the stored alias, sends device metadata to register_device and returns true
            // only on the success marker. Any exception, including one from the settings read,
            // returns false.
            try {
                // Hent device alias fra DataStore
                val deviceAlias = readStringSetting(context, KEY_DEVICE_ALIAS, "")
                
                // registerDevice, recordPlayEvent and updateDeviceAlias all send this same group
                // of device fields: id, type, "manufacturer model" and "Android <release>".
                val requestBody = JSONObject().apply {
                    put("device_id", getDeviceId())
                    put("device_type", "android")
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("android_version", "Android ${Build.VERSION.RELEASE}")
                    // The version is a literal string repeated here, in recordPlayEvent (body and
                    // log) and in updateDeviceAlias, so changing it means editing every
                    // occurrence.
                    put("app_version", "32")
                    
                    // Send kun device_alias hvis det ikke er tomt
                    if (deviceAlias.isNotEmpty()) {
                        // With the default empty alias the key is left out entirely, not sent as
                        // an empty string.
                        put("device_alias", deviceAlias)
                    }
                }.toString()
                
                // sendPostRequest returns null on a non-2xx status or a network error, and that
                // null makes success false below.
                val response = sendPostRequest("$STATS_BASE_URL?action=register_device", requestBody)
                // This is a plain substring test, so a body formatted as "success": true with a
                // space, or with the marker nested elsewhere, is judged differently than a JSON
                // parse would judge it.
                val success = response?.contains("\"success\":true") == true
                
                if (success) {
                    Log.d(TAG, "Enhed registreret succesfuldt")
                } else {
                    Log.w(TAG, "Fejl ved registrering af enhed: $response")
                }
                
                return success
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved registrering af enhed", e)
                return false
            }
    }
    
    /**
     * Registrer afspilningshændelse med valgfri cast device
     */
    suspend fun recordPlayEvent(
        songName: String,
        songUrl: String,
        eventType: String,
        playPositionSeconds: Int = 0,
        playDurationSeconds: Int = 0,
        completionPercentage: Float = 0.0f,
        castDeviceName: String? = null,
        fileSize: Long? = null,
        durationSeconds: Int? = null,
        folder: String? = null
    ): Boolean {
            // Sends one playback event with the shared device fields plus song and progress
            // values. The optional extras are added only when non-null, so the server sees them as
            // absent keys, not nulls.
            try {
                val requestBody = JSONObject().apply {
                    put("device_id", getDeviceId())
                    put("device_type", "android")
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("android_version", "Android ${Build.VERSION.RELEASE}")
                    put("app_version", "32")
                    put("song_name", songName)
                    put("song_url", songUrl)
                    put("event_type", eventType)
                    put("play_position_seconds", playPositionSeconds)
                    put("play_duration_seconds", playDurationSeconds)
                    // The percentage is sent as given, with no clamping here. Callers can compute
                    // it with calculateCompletionPercentage to keep it within 0 to 100.
                    put("completion_percentage", completionPercentage)
                    
                    // Tilføj cast device hvis tilgængelig
                    castDeviceName?.let { put("cast_device_name", it) }
                    
                    // Tilføj ekstra information hvis tilgængelig
                    fileSize?.let { put("file_size", it) }
                    // Each of these three keys, like cast_device_name and file_size above, appears
                    // in the body only when its argument is non-null.
                    durationSeconds?.let { put("duration_seconds", it) }
                    folder?.let { put("folder", it) }
                }.toString()
                
                // Log telemetri data der sendes
                Log.d(TAG, "=== TELEMETRI EVENT SENDES ===")
                // These debug lines repeat the body field by field. Null extras print as "NULL"
                // here but are absent from the JSON itself.
                Log.d(TAG, "Event type: $eventType")
                Log.d(TAG, "Song: $songName")
                Log.d(TAG, "URL: $songUrl")
                Log.d(TAG, "Device model: ${Build.MANUFACTURER} ${Build.MODEL}")
                Log.d(TAG, "Android version: Android ${Build.VERSION.RELEASE}")
                Log.d(TAG, "App version: 32")
                Log.d(TAG, "Position: ${playPositionSeconds}s")
                Log.d(TAG, "Duration: ${playDurationSeconds}s")
                Log.d(TAG, "Completion: ${completionPercentage}%")
                Log.d(TAG, "Cast device: ${castDeviceName ?: "NULL"}")
                Log.d(TAG, "File size: ${fileSize ?: "NULL"}")
                Log.d(TAG, "Duration seconds: ${durationSeconds ?: "NULL"}")
                Log.d(TAG, "Folder: ${folder ?: "NULL"}")
                // The full JSON body, song URL included, is written to the debug log on every
                // event.
                Log.d(TAG, "JSON data: $requestBody")
                Log.d(TAG, "================================")
                
                val response = sendPostRequest("$STATS_BASE_URL?action=record_play_event", requestBody)
                val success = response?.contains("\"success\":true") == true
                
                if (success) {
                    Log.d(TAG, "Play event registreret succesfuldt: $eventType for $songName")
                } else {
                    Log.w(TAG, "Fejl ved registrering af play event: $response")
                }
                
                return success
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved registrering af play event", e)
                return false
            }
    }
    
    /**
     * Synkroniser favoritter til serveren
     */
    suspend fun syncFavorites(favorites: List<Pair<String, String>>): Boolean {
            // Sends the entire ordered favorites list in one request. An empty list sends an empty
            // array rather than skipping the call.
            try {
                val favoritesArray = JSONArray()
                
                // Konverter favoritter til JSON format
                for ((index, favorite) in favorites.withIndex()) {
                    // Each Pair is read as (song name, song URL). getServerFavorites builds its
                    // pairs in that same order.
                    val (songName, songUrl) = favorite
                    val favoriteObject = JSONObject().apply {
                        put("song_name", songName)
                        put("song_url", songUrl)
                        // The order is the zero-based list position, so the first favorite is sent
                        // with favorite_order 0.
                        put("favorite_order", index)
                    }
                    favoritesArray.put(favoriteObject)
                }
                
                val requestBody = JSONObject().apply {
                    put("device_id", getDeviceId())
                    // Only the device ID and the array are sent. This body carries none of the
                    // device metadata used by registerDevice.
                    put("favorites", favoritesArray)
                }.toString()
                
                Log.d(TAG, "Synkroniserer ${favorites.size} favoritter med serveren")
                
                val response = sendPostRequest("$STATS_BASE_URL?action=sync_favorites", requestBody)
                val success = response?.contains("\"success\":true") == true
                
                if (success) {
                    Log.d(TAG, "Favoritter synkroniseret succesfuldt")
                } else {
                    Log.w(TAG, "Fejl ved synkronisering af favoritter: $response")
                }
                
                return success
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved synkronisering af favoritter", e)
                return false
            }
    }
    
    /**
     * Hent favoritter fra serveren
     */
    suspend fun getServerFavorites(): List<Pair<String, String>>? {
            // Returns the server's favorites as (name, URL) pairs. It returns null for no
            // response, a success flag of false, or any missing or malformed field, never a
            // partial list.
            try {
                val deviceId = getDeviceId()
                // The device ID is inserted into the query string as is. getSongDetails, by
                // contrast, URL-encodes its parameters.
                val url = "$STATS_BASE_URL?action=get_server_favorites&device_id=$deviceId"
                
                Log.d(TAG, "Henter favoritter fra serveren for device: $deviceId")
                
                // GET uses the same null-on-failure contract as POST. A null response skips the
                // let block below and reaches the "no response" warning.
                val response = sendGetRequest(url)
                
                response?.let { responseBody ->
                    val json = JSONObject(responseBody)
                    
                    // This return exits getServerFavorites itself from inside let. The warning
                    // after the block is therefore reached only when the response was null.
                    return if (json.getBoolean("success")) {
                        // getBoolean, getJSONArray and getString throw when a key is missing or
                        // has the wrong type. The outer catch then turns the whole call into null.
                        val favoritesArray = json.getJSONArray("favorites")
                        val favoritesList = mutableListOf<Pair<String, String>>()
                        
                        for (i in 0 until favoritesArray.length()) {
                            val favoriteObj = favoritesArray.getJSONObject(i)
                            val songName = favoriteObj.getString("song_name")
                            val songUrl = favoriteObj.getString("song_url")
                            favoritesList.add(songName to songUrl)
                        }
                        
                        // The list keeps the server's array order. favorite_order is not read
                        // back, so any reordering must happen on the server.
                        Log.d(TAG, "Hentet ${favoritesList.size} favoritter fra serveren")
                        favoritesList
                    } else {
                        Log.w(TAG, "Fejl ved hentning af favoritter fra serveren: $responseBody")
                        null
                    }
                }
                
                // Reached only when sendGetRequest returned null, because every non-null response
                // has already returned inside the let block.
                Log.w(TAG, "Ingen respons fra serveren ved hentning af favoritter")
                return null
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved hentning af favoritter fra serveren", e)
                return null
            }
    }
    
    /**
     * Beregn completion percentage
     */
    fun calculateCompletionPercentage(playPosition: Int, totalDuration: Int): Float {
        // A non-positive total returns 0 and avoids a division by zero. For example, position 90
        // of 180 gives 50.0, position 200 of 180 gives 111.1 clamped to 100, and position -5
        // clamps to 0.
        return if (totalDuration > 0) {
            ((playPosition.toFloat() / totalDuration.toFloat()) * 100f)
                .coerceIn(0f, 100f)
        } else {
            0f
        }
    }
    
    /**
     * Udtræk folder navn fra URL
     */
    fun extractFolderFromUrl(songUrl: String): String? {
            // Returns the first path segment after the /theoutskirtsmp3s/ prefix. It returns the
            // label "Rod-mappe" when that segment contains a dot, and null when the prefix is
            // absent or something throws.
            try {
                // Fjern dobbelt-slashes og korrigér protokoller først
                val cleanUrl = songUrl.replace("//", "/")
                    .replace("http:/", "http://")
                    .replace("https:/", "https://")
                
                // Ekstraher folder fra URL pattern: /theoutskirtsmp3s/FOLDER/...
                val pattern = Regex("""/theoutskirtsmp3s/+([^/]+)""")
                val match = pattern.find(cleanUrl)
                
                return if (match != null) {
                    // A file placed directly under the prefix, such as
                    // "/theoutskirtsmp3s/song.mp3", captures "song.mp3". The dot check below then
                    // maps it to the fixed label.
                    val folderName = match.groupValues[1]
                    // Hvis folder indeholder "." er det nok filnavn, ikke folder
                    if (folderName.contains(".")) {
                        "Rod-mappe" // Standard fallback
                    } else {
                        // Returned as matched, with no URL decoding, so percent-escapes in a
                        // folder name stay as they are.
                        folderName
                    }
                } else {
                    Log.w(TAG, "Kunne ikke matche folder pattern i URL: $cleanUrl")
                    null
                }
            } catch (e: Exception) {
                Log.w(TAG, "Kunne ikke udtrække folder fra URL: $songUrl", e)
                return null
            }
    }
    
    /**
     * Switches to Dispatchers.IO because execute() blocks. It returns the body text only for a 2xx
     * status and null for an error status or any exception.
     */
    private suspend fun sendPostRequest(url: String, jsonData: String): String? = withContext(Dispatchers.IO) {
        try {
            val requestBody = jsonData.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()
            
            // use closes the response on every path, including the early returns from inside the
            // lambda, so connections go back to the client's pool.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // This may also be null when a successful response has no body, which callers
                    // cannot tell apart from a failure.
                    return@withContext response.body?.string()
                } else {
                    // On a non-2xx status only the code and message are logged. The error body is
                    // not read or returned.
                    Log.e(TAG, "HTTP fejl: ${response.code} - ${response.message}")
                    return@withContext null
                }
            }
        } catch (e: IOException) {
            // IOException covers timeouts and connection failures. The second catch handles
            // everything else, such as a malformed URL rejected by Request.Builder.
            Log.e(TAG, "Netværksfejl ved POST request til $url", e)
            return@withContext null
        } catch (e: Exception) {
            Log.e(TAG, "Uventet fejl ved POST request til $url", e)
            return@withContext null
        }
    }
    
    /**
     * This is the GET twin of sendPostRequest, with the same IO dispatcher, 2xx-only body and
     * null-on-failure rules.
     */
    private suspend fun sendGetRequest(url: String): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    return@withContext response.body?.string()
                } else {
                    Log.e(TAG, "HTTP fejl: ${response.code} - ${response.message}")
                    return@withContext null
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Netværksfejl ved GET request til $url", e)
            return@withContext null
        } catch (e: Exception) {
            Log.e(TAG, "Uventet fejl ved GET request til $url", e)
            return@withContext null
        }
    }
    
    /**
     * Opdater device alias til statistik
     */
    suspend fun updateDeviceAlias(deviceAlias: String?): Boolean {
            // Sends the device fields plus an optional alias to update_device_alias. A null or
            // empty alias leaves the key out rather than sending a blank value.
            try {
                val requestBody = JSONObject().apply {
                    put("device_id", getDeviceId())
                    put("device_type", "android")
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    put("android_version", "Android ${Build.VERSION.RELEASE}")
                    put("app_version", "32")
                    
                    // Send kun device_alias hvis det ikke er tomt/null
                    if (!deviceAlias.isNullOrEmpty()) {
                        put("device_alias", deviceAlias)
                    }
                }.toString()
                
                // Null prints as "NULL" here, and an empty string prints as nothing. In both cases
                // no alias key is sent.
                Log.d(TAG, "Opdaterer device alias til: ${deviceAlias ?: "NULL"}")
                
                val response = sendPostRequest("$STATS_BASE_URL?action=update_device_alias", requestBody)
                val success = response?.contains("\"success\":true") == true
                
                if (success) {
                    Log.d(TAG, "Device alias opdateret succesfuldt: ${deviceAlias ?: "NULL"}")
                } else {
                    Log.w(TAG, "Fejl ved opdatering af device alias: $response")
                }
                
                return success
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved opdatering af device alias", e)
                return false
            }
    }
    
    /**
     * Bedøm en sang med stjerner
     */
    suspend fun rateSong(
        songName: String,
        songUrl: String,
        rating: Float,
        folder: String? = null
    ): Boolean {
            // Posts a rating for one song. The float is sent as passed, with no range check here,
            // and folder is included only when non-null.
            try {
                val requestBody = JSONObject().apply {
                    put("device_id", getDeviceId())
                    put("song_name", songName)
                    put("song_url", songUrl)
                    put("rating", rating)
                    folder?.let { put("folder", it) }
                }.toString()
                
                Log.d(TAG, "Rater sang: $songName med rating: $rating")
                
                val response = sendPostRequest("$STATS_BASE_URL?action=rate_song", requestBody)
                val success = response?.contains("\"success\":true") == true
                
                if (success) {
                    Log.d(TAG, "Sang rated succesfuldt: $songName ($rating stjerner)")
                } else {
                    Log.w(TAG, "Fejl ved rating af sang: $response")
                }
                
                return success
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved rating af sang", e)
                return false
            }
    }
    
    /**
     * Tilføj kommentar til en sang
     */
    suspend fun commentOnSong(
        songName: String,
        songUrl: String,
        comment: String,
        folder: String? = null,
        isPrivate: Boolean = false
    ): Boolean {
            // Posts a new comment. is_private is always sent, defaulting to false, while folder is
            // sent only when non-null.
            try {
                val requestBody = JSONObject().apply {
                    put("device_id", getDeviceId())
                    put("song_name", songName)
                    put("song_url", songUrl)
                    put("comment_text", comment)
                    put("is_private", isPrivate)
                    folder?.let { put("folder", it) }
                }.toString()
                
                Log.d(TAG, "Kommenterer på sang: $songName (privat: $isPrivate)")
                
                val response = sendPostRequest("$STATS_BASE_URL?action=comment_song", requestBody)
                val success = response?.contains("\"success\":true") == true
                
                if (success) {
                    Log.d(TAG, "Kommentar tilføjet succesfuldt til: $songName")
                } else {
                    Log.w(TAG, "Fejl ved tilføjelse af kommentar: $response")
                }
                
                return success
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved tilføjelse af kommentar", e)
                return false
            }
    }
    
    /**
     * Rediger en eksisterende kommentar
     */
    suspend fun editComment(commentId: Long, commentText: String): Boolean {
        // Identifies the comment by its server ID together with this device's ID. Any rule about
        // who may edit lives on the server, and a refusal simply shows up as false.
        try {
            val requestBody = JSONObject().apply {
                put("device_id", getDeviceId())
                put("comment_id", commentId)
                put("comment_text", commentText)
            }.toString()
            
            Log.d(TAG, "Redigerer kommentar ID: $commentId")
            
            val response = sendPostRequest("$STATS_BASE_URL?action=edit_comment", requestBody)
            val success = response?.contains("\"success\":true") == true
            
            if (success) {
                Log.d(TAG, "Kommentar redigeret succesfuldt: ID $commentId")
            } else {
                Log.w(TAG, "Fejl ved redigering af kommentar: $response")
            }
            
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved redigering af kommentar", e)
            return false
        }
    }
    
    /**
     * Slet en kommentar
     */
    suspend fun deleteComment(commentId: Long): Boolean {
        // Sends only the device ID and the comment ID. Its result follows the same success-marker
        // rule as every other POST here.
        try {
            val requestBody = JSONObject().apply {
                put("device_id", getDeviceId())
                put("comment_id", commentId)
            }.toString()
            
            Log.d(TAG, "Sletter kommentar ID: $commentId")
            
            val response = sendPostRequest("$STATS_BASE_URL?action=delete_comment", requestBody)
            val success = response?.contains("\"success\":true") == true
            
            if (success) {
                Log.d(TAG, "Kommentar slettet succesfuldt: ID $commentId")
            } else {
                Log.w(TAG, "Fejl ved sletning af kommentar: $response")
            }
            
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved sletning af kommentar", e)
            return false
        }
    }
    
    /**
     * Skift kommentar privacy (offentlig <-> privat)
     */
    suspend fun toggleCommentPrivacy(commentId: Long, isPrivate: Boolean): Boolean {
        // The body carries the target privacy state, not a request to flip it, so calling twice
        // with the same value leaves the comment in that state.
        try {
            val requestBody = JSONObject().apply {
                put("device_id", getDeviceId())
                put("comment_id", commentId)
                put("is_private", isPrivate)
            }.toString()
            
            Log.d(TAG, "Ændrer privacy for kommentar ID: $commentId til ${if (isPrivate) "privat" else "offentlig"}")
            
            val response = sendPostRequest("$STATS_BASE_URL?action=toggle_comment_privacy", requestBody)
            val success = response?.contains("\"success\":true") == true
            
            if (success) {
                Log.d(TAG, "Kommentar privacy ændret succesfuldt: ID $commentId")
            } else {
                Log.w(TAG, "Fejl ved ændring af kommentar privacy: $response")
            }
            
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved ændring af kommentar privacy", e)
            return false
        }
    }
    
    /**
     * Opdater aktivitetsstatus på serveren
     */
    suspend fun updateActivity(
        activity: String,
        songName: String? = null,
        songUrl: String? = null,
        isAppInForeground: Boolean = true,
        positionSeconds: Int? = null,
        durationSeconds: Int? = null,
        castDevice: String? = null
    ): Boolean {
        // Posts the live status of this device. Optional song and progress fields are added only
        // when non-null, and battery and network details are added on a best-effort basis.
        try {
            val requestBody = JSONObject().apply {
                put("device_id", getDeviceId())
                put("activity_type", activity)
                // Foreground is sent as the integer 1 or 0, not as a JSON boolean like is_private
                // in the comment calls.
                put("is_foreground", if (isAppInForeground) 1 else 0)
                songName?.let { put("current_song_name", it) }
                songUrl?.let { put("current_song_url", it) }
                positionSeconds?.let { put("play_position_seconds", it) }
                durationSeconds?.let { put("duration_seconds", it) }
                castDevice?.let { put("cast_device_name", it) }
                
                // Beregn completion percentage hvis vi har position og duration
                if (positionSeconds != null && durationSeconds != null && durationSeconds > 0) {
                    // The percentage is added only when both position and duration are known and
                    // the duration is positive. For example, 30 of 120 seconds sends 25.0.
                    val completionPercentage = calculateCompletionPercentage(positionSeconds, durationSeconds)
                    put("completion_percentage", completionPercentage)
                }
                
                // Tilføj system information hvis tilgængelig
                try {
                    // Failures in this block, including a failed cast, are caught by the inner
                    // try, so the activity update is still sent without battery or network data.
                    val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
                    val batteryLevel = batteryManager.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    // A reading of zero or below is left out, so an unknown or unsupported
                    // capacity never reaches the server as a real level.
                    if (batteryLevel > 0) {
                        put("battery_level", batteryLevel)
                    }
                    
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    // The checks run in order, so a network with both Wi-Fi and cellular transport
                    // reports "WiFi". Null capabilities, as with no active network, fall through
                    // to "No Connection".
                    val networkType = when {
                        networkCapabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
                        networkCapabilities?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Mobile"
                        networkCapabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true -> "Other"
                        else -> "No Connection"
                    }
                    put("network_type", networkType)
                } catch (e: Exception) {
                    Log.w(TAG, "Kunne ikke hente system-information: ${e.message}")
                }
            }.toString()
            
            val response = sendPostRequest("$STATS_BASE_URL?action=update_activity", requestBody)
            val success = response?.contains("\"success\":true") == true
            
            if (!success) {
                // On failure the whole request body is logged at warning level, followed by the
                // server's response.
                Log.w(TAG, requestBody)
                Log.w(TAG, "Fejl ved opdatering af aktivitet: $response")
            } else {
                Log.d(TAG, "Aktivitet opdateret: $activity${if (positionSeconds != null) " (position: ${positionSeconds}s)" else ""}${if (castDevice != null) " [casting til: $castDevice]" else ""} (foreground: $isAppInForeground)")
            }
            
            return success
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved opdatering af aktivitet", e)
            return false
        }
    }
    
    /**
     * Hent detaljerede sang statistikker
     */
    suspend fun getSongDetails(songUrl: String): JSONObject? {
        try {
            val deviceId = getDeviceId()
            // Both values are URL-encoded in UTF-8 because a song URL contains its own "/", "?"
            // and "&" characters, which would otherwise break this query string.
            val url = "$STATS_BASE_URL?action=get_song_details&song_url=${java.net.URLEncoder.encode(songUrl, "UTF-8")}&device_id=${java.net.URLEncoder.encode(deviceId, "UTF-8")}"
            val response = sendGetRequest(url)
            // The body is parsed as given, with no success-marker check. A non-JSON body throws
            // and is caught, and the call returns null.
            return response?.let { JSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved hentning af sang detaljer", e)
            return null
        }
    }
    
    /**
     * Hent aktive enheder
     */
    suspend fun getActiveDevices(): JSONObject? {
        try {
            // Takes no device ID and returns the parsed response for the whole service.
            val url = "$STATS_BASE_URL?action=get_active_devices"
            val response = sendGetRequest(url)
            return response?.let { JSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved hentning af aktive enheder", e)
            return null
        }
    }
    
    /**
     * Hent top-rated sange
     */
    suspend fun getTopRatedSongs(limit: Int = 20): JSONObject? {
        try {
            // limit is an Int, so it can go into the URL without encoding. A default call asks for
            // 20.
            val url = "$STATS_BASE_URL?action=get_top_rated_songs&limit=$limit"
            val response = sendGetRequest(url)
            return response?.let { JSONObject(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved hentning af top-ratede sange", e)
            return null
        }
    }
    
    /**
     * Hent statistikker for enhedet
     */
    suspend fun getDeviceStats(): JSONObject? {
            try {
                // Uses the same get_stats action as getGlobalStats. Adding device_id is the only
                // difference between the per-device and global queries.
                val url = "$STATS_BASE_URL?action=get_stats&device_id=${getDeviceId()}"
                val response = sendGetRequest(url)
                return response?.let { JSONObject(it) }
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved hentning af device stats", e)
                return null
            }
    }
    
    /**
     * Hent globale statistikker
     */
    suspend fun getGlobalStats(): JSONObject? {
            try {
                // Without a device_id this is the global form of the get_stats request.
                val url = "$STATS_BASE_URL?action=get_stats"
                val response = sendGetRequest(url)
                return response?.let { JSONObject(it) }
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved hentning af globale stats", e)
                return null
            }
    }
    
    /**
     * Hent sang statistikker
     */
    suspend fun getSongStats(limit: Int = 50, offset: Int = 0): JSONObject? {
            try {
                // limit and offset page through the results. With the defaults, the first call
                // asks for entries 0 to 49, and offset=50 fetches the next 50.
                val url = "$STATS_BASE_URL?action=get_song_stats&limit=$limit&offset=$offset"
                val response = sendGetRequest(url)
                return response?.let { JSONObject(it) }
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved hentning af sang stats", e)
                return null
            }
    }
}
