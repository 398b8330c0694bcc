/*
 * Keeps a background check for newly added songs in step with the user's notification setting, and
 * can also run the same check on demand. A setting read on an IO coroutine decides whether a
 * unique periodic WorkManager job is enqueued or cancelled, and a one-time job can be queued by
 * hand. The callback path runs the check in-process: it fetches the server's latest songs as JSON
 * and compares each song's "url" with the list saved under KEY_LAST_CHECKED_SONGS. It notifies
 * about unseen songs, then overwrites the saved list, so the comparison must come before the save.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dk.bravotix.theoutskirtsplayer.utils.KEY_LAST_CHECKED_SONGS
import dk.bravotix.theoutskirtsplayer.utils.KEY_NOTIFY_NEW_TRACKS
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.readSetting
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class NewTracksNotificationScheduler(private val context: Context) {

    companion object {
        private const val TAG = "NewTracksNotificationScheduler"
        /**
         * Both enqueueUniquePeriodicWork and cancelUniqueWork use this key, so they must match for
         * cancelling to reach the scheduled job.
         */
        private const val WORK_NAME = "new_tracks_check"
        private const val CHECK_INTERVAL_HOURS = 2L // Check every 2 hours
    }

    /**
     * Schedule periodic checks for new tracks
     */
    fun scheduleNotificationChecks() {
        // Reads the setting on a new IO-scope coroutine that isn't kept, so this method returns
        // before anything is scheduled or cancelled, and callers can't wait for or cancel that
        // work.
        CoroutineScope(Dispatchers.IO).launch {
            val notificationsEnabled = readSetting(context, KEY_NOTIFY_NEW_TRACKS, false)

            if (notificationsEnabled) {
                Log.d(TAG, "Scheduling new tracks notification checks")
                startPeriodicCheck()
            } else {
                Log.d(TAG, "New tracks notifications disabled, cancelling any existing work")
                // Because the disabled branch cancels, calling this after the user turns the
                // option off removes a job scheduled earlier.
                cancelNotificationChecks()
            }
        }
    }

    /**
     * Start periodic work request to check for new tracks
     */
    private fun startPeriodicCheck() {
        // Set constraints: need network and battery not low
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

        // Create periodic work request
        val workRequest = PeriodicWorkRequestBuilder<NewTracksNotificationService>(
            repeatInterval = CHECK_INTERVAL_HOURS,
            repeatIntervalTimeUnit = TimeUnit.HOURS,
            flexTimeInterval = 30,
            flexTimeIntervalUnit = TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15000,
                TimeUnit.MILLISECONDS
            )
            .build()

        // Enqueue the work request, replacing any existing work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.REPLACE,
            workRequest
        )

        // REPLACE swaps any job already under WORK_NAME for this request, so repeated calls leave
        // a single job. With a 2-hour interval and 30-minute flex, each run may start within the
        // last 30 minutes of its period. Failed runs retry starting at 15 seconds, with the delay
        // growing exponentially.
        Log.d(TAG, "Periodic work scheduled for new tracks notifications")
    }

    /**
     * Cancel all scheduled new tracks check work
     */
    fun cancelNotificationChecks() {
        // Only work under WORK_NAME is cancelled; one-time jobs from triggerImmediateCheck carry
        // only the "manual_check" tag and keep running.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        Log.d(TAG, "Cancelled new tracks notification checks")
    }

    /**
     * Trigger an immediate check for new tracks
     */
    fun triggerImmediateCheck() {
        // Only a connection is required here, while the periodic job also waits for battery not
        // low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<NewTracksNotificationService>()
            .setConstraints(constraints)
            .addTag("manual_check")
            .build()

        // A plain enqueue with no unique name, so each call adds another independent one-time job.
        WorkManager.getInstance(context).enqueue(workRequest)
        Log.d(TAG, "Triggered immediate new tracks check (manual)")
    }

    /**
         * Perform immediate check for new tracks and show notification if any found
         *
         * @param onResult Callback with success status and number of new songs found (-1 on error)
         */
        fun triggerImmediateCheckWithCallback(onResult: (Boolean, Int) -> Unit) {
            // The result is handed back on Dispatchers.Main so the callback can update UI. An
            // exception escaping the check also reports (false, -1).
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = performManualCheck()
                    withContext(Dispatchers.Main) {
                        onResult(result.first, result.second)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error in manual check", e)
                    withContext(Dispatchers.Main) {
                        onResult(false, -1)
                    }
                }
            }
        }

        /**
         * Perform the actual check and send notifications if new songs found
         *
         * @return Pair of (success, number of new songs found)
         */
        private suspend fun performManualCheck(): Pair<Boolean, Int> {
            try {
                Log.d(TAG, "Starting manual new tracks check")

                // Check if notifications are enabled
                val notificationsEnabled = readSetting(context, KEY_NOTIFY_NEW_TRACKS, false)
                if (!notificationsEnabled) {
                    Log.d(TAG, "New tracks notifications are disabled")
                    // A disabled setting returns (false, 0), distinct from the (false, -1) used
                    // for errors, so a caller can tell "off" from "failed". The saved list is left
                    // unchanged.
                    return Pair(false, 0)
                }

                val telemetryManager = TelemetryManager(context)
                // The device id is sent as a query parameter of the fetch.
                val deviceId = telemetryManager.getDeviceId()

                val currentSongs = fetchLatestSongs(deviceId)
                if (currentSongs == null) {
                    Log.e(TAG, "Failed to fetch latest songs")
                    // A failed fetch returns before saving, so the next check still compares
                    // against the last successful snapshot.
                    return Pair(false, -1)
                }

                // The "[]" default gives an empty set on a first run, so every fetched song counts
                // as new: fetching 25 songs reports 25.
                val lastCheckedJson = readStringSetting(
                    context,
                    KEY_LAST_CHECKED_SONGS,
                    "[]"
                )

                val lastCheckedSongs = parseStoredSongs(lastCheckedJson)
                // Example: saved urls {a, b} and fetched [c, a, b] give the new list [c] and a
                // count of 1.
                val newSongs = findNewSongs(currentSongs, lastCheckedSongs)

                val newSongCount = newSongs.size

                if (newSongs.isEmpty()) {
                    Log.d(TAG, "Manual check: No new songs found")
                } else {
                    Log.d(TAG, "Manual check found $newSongCount new songs")

                    // Show notification immediately (even in manual check mode)
                    val notificationHelper = NewTracksNotificationHelper(context)
                    notificationHelper.showNotification(newSongs)
                }

                // Update stored songs
                saveStringSetting(
                    context,
                    KEY_LAST_CHECKED_SONGS,
                    currentSongs.toString()
                )

                // Saving happens whether or not new songs were found, and replaces the saved list
                // with the whole fetched array. A song absent from this fetch drops out of memory,
                // so if it reappears later it is reported as new again.
                return Pair(true, newSongCount)

            } catch (e: Exception) {
                Log.e(TAG, "Error in manual check", e)
                return Pair(false, -1)
            }
        }

        /**
         * Fetch latest songs from API
         */
        private suspend fun fetchLatestSongs(deviceId: String): JSONArray? {
            // Caps the request at 20 seconds. A null result from the block or from the timeout
            // leads to the run branch, which returns null.
            return withTimeoutOrNull(20000) { // 20 seconds total timeout
                var connection: HttpURLConnection? = null
                try {
                    val urlString = "http://www.music-feed.example/mp3s/stats/feeder.php" +
                            "?action=get_latest_songs" +
                            "&device_id=$deviceId"

                    Log.d(TAG, "Manual check fetching from: $urlString")

                    connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10000 // 10 seconds
                        readTimeout = 15000    // 15 seconds
                        requestMethod = "GET"
                        setRequestProperty("User-Agent", "TheOutskirtsPlayer-Android-ManualCheck")
                    }

                    // Reading responseCode sends the request and waits for the status. Anything
                    // other than 200, including other 2xx codes, yields null.
                    val responseCode = connection.responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "HTTP error: $responseCode")
                        return@withTimeoutOrNull null
                    }

                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val jsonResponse = JSONObject(response)

                    // getBoolean and getJSONArray throw if a key is missing or has the wrong type,
                    // and the catch below turns that into null.
                    if (jsonResponse.getBoolean("success")) {
                        jsonResponse.getJSONArray("songs")
                    } else {
                        Log.e(TAG, "API returned success=false")
                        null
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error fetching latest songs", e)
                    null
                } finally {
                    // Runs on every path, including the early return on an HTTP error, so the
                    // connection is always released.
                    connection?.disconnect()
                }
            } ?: run {
                Log.e(TAG, "Request timed out after 20 seconds")
                null
            }
        }

        /**
         * Parse stored songs JSON to get set of previously seen URLs
         */
        private fun parseStoredSongs(jsonString: String): Set<String> {
            return try {
                // One bad entry, such as a non-object element or one without "url", drops the
                // whole result to an empty set, and then every fetched song counts as new.
                val jsonArray = JSONArray(jsonString)
                val urls = mutableSetOf<String>()
                for (i in 0 until jsonArray.length()) {
                    val song = jsonArray.getJSONObject(i)
                    urls.add(song.getString("url"))
                }
                urls
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing stored songs", e)
                emptySet()
            }
        }

        /**
         * Find songs in current list that weren't in last checked list
         */
        private fun findNewSongs(currentSongs: JSONArray, lastCheckedSongs: Set<String>): List<JSONObject> {
            val newSongs = mutableListOf<JSONObject>()
            for (i in 0 until currentSongs.length()) {
                val song = currentSongs.getJSONObject(i)
                // getString throws if a fetched song has no "url". Nothing here catches it, so
                // performManualCheck returns (false, -1) without saving. New songs keep the fetch
                // order, and repeated urls within one fetch are each added.
                val songUrl = song.getString("url")
                if (songUrl !in lastCheckedSongs) {
                    newSongs.add(song)
                }
            }
            return newSongs
        }
    }
