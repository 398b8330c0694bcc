/*
 * Runs as a WorkManager coroutine worker that polls a feed endpoint for the latest songs and posts
 * one notification when songs appear that were absent from the previous poll. doWork first checks
 * the user setting and a local-time hour window, then calls fetchLatestSongs and compares the
 * result against the URLs stored under KEY_LAST_CHECKED_SONGS, using parseStoredSongs and
 * findNewSongs. It calls showNotification only when something is new. The whole fetched array is
 * then saved as the new baseline, so each run compares only against the last successful fetch.
 * Fetch failures and thrown exceptions become Result.retry and leave the stored baseline
 * unchanged.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import dk.bravotix.theoutskirtsplayer.utils.KEY_LAST_CHECKED_SONGS
import dk.bravotix.theoutskirtsplayer.utils.KEY_NOTIFY_NEW_TRACKS
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.readSetting
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar

class NewTracksNotificationService(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "NewTracksNotificationService"
        private const val CHANNEL_ID = "new_tracks_notifications"
        /**
         * A fixed ID means a later notification replaces an earlier one still on screen instead of
         * stacking beside it.
         */
        private const val NOTIFICATION_ID = 1001
        private const val FEEDER_URL = "http://www.music.example/mp3s/stats/feeder.php"
        /**
         * HttpURLConnection reads these as milliseconds: 10 s to connect and 15 s per blocking
         * read. The 20 s cap in fetchLatestSongs wraps the whole request.
         */
        private const val CONNECTION_TIMEOUT = 10000
        private const val READ_TIMEOUT = 15000
        private const val OVERALL_TIMEOUT = 20000L // 20 seconds total
    }

    /**
     * The body does blocking network and storage work, so it is moved onto the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "Starting new tracks check")

            // Check if notifications are enabled
            if (!readSetting(applicationContext, KEY_NOTIFY_NEW_TRACKS, false)) {
                Log.d(TAG, "New tracks notifications are disabled")
                return@withContext Result.success()
            }

            // Check if we're in daytime hours (8 AM to 10 PM)
            val calendar = Calendar.getInstance()
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            // The hour is local time, so the check runs from 08:00 through 21:59. At 21:59 the
            // hour is 21 and the check proceeds; at 22:00 it is 22 and is skipped. A skipped run
            // still reports success, so WorkManager does not retry it.
            if (currentHour < 8 || currentHour >= 22) {
                Log.d(TAG, "Outside daytime hours ($currentHour), skipping check")
                return@withContext Result.success()
            }

            // Get device ID
            val telemetryManager = TelemetryManager(applicationContext)
            val deviceId = telemetryManager.getDeviceId()

            // Fetch latest songs from server (with timeout)
            val latestSongs = fetchLatestSongs(deviceId)
            // Null covers an HTTP error, success=false, an unparsable body and the overall
            // timeout. Retry lets WorkManager reschedule with its backoff.
            if (latestSongs == null) {
                Log.e(TAG, "Failed to fetch latest songs")
                return@withContext Result.retry()
            }

            // Get previously checked songs
            val lastCheckedSongsJson = readStringSetting(applicationContext, KEY_LAST_CHECKED_SONGS, "[]")
            // On the first run the default "[]" yields an empty set, so every fetched song counts
            // as new and a notification is posted.
            val lastCheckedSongs = parseStoredSongs(lastCheckedSongsJson)

            // Compare and find new songs
            val newSongs = findNewSongs(latestSongs, lastCheckedSongs)

            if (newSongs.isNotEmpty()) {
                Log.d(TAG, "Found ${newSongs.size} new songs")
                showNotification(newSongs)
            } else {
                Log.d(TAG, "No new songs found")
            }

            // Update stored songs
            saveStringSetting(applicationContext, KEY_LAST_CHECKED_SONGS, latestSongs.toString())

            // Both branches store newSongs.size, so the output always holds the count found, 0
            // included.
            val outputData = Data.Builder()
            if (newSongs.isNotEmpty()) {
                outputData.putInt("new_songs_found", newSongs.size)
            } else {
                outputData.putInt("new_songs_found", 0)
            }
            Result.success(outputData.build())

        } catch (e: Exception) {
            Log.e(TAG, "Error checking for new tracks", e)
            Result.retry()
        }
    }

    private suspend fun fetchLatestSongs(deviceId: String): JSONArray? {
        // Overall timeout for the entire network operation
        return withTimeoutOrNull(OVERALL_TIMEOUT) {
            var connection: HttpURLConnection? = null
            try {
                // The device ID is URL-encoded so that any characters in it survive as a single
                // query value.
                val urlString = "$FEEDER_URL?action=get_latest_songs&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
                Log.d(TAG, "Fetching from: $urlString")

                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection

                connection.connectTimeout = CONNECTION_TIMEOUT
                connection.readTimeout = READ_TIMEOUT
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "TheOutskirtsPlayer-Android-Notifications")

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val jsonResponse = JSONObject(response)

                    // getBoolean throws if "success" is absent or not a boolean. getJSONArray
                    // throws if "songs" is missing. Both land in the catch below and yield null.
                    if (jsonResponse.getBoolean("success")) {
                        return@withTimeoutOrNull jsonResponse.getJSONArray("songs")
                    } else {
                        Log.e(TAG, "API returned success=false")
                        return@withTimeoutOrNull null
                    }
                } else {
                    Log.e(TAG, "HTTP error: $responseCode")
                    return@withTimeoutOrNull null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching latest songs", e)
                return@withTimeoutOrNull null
            } finally {
                // Runs on every exit path, including the early returns, so the connection is
                // released whether the request succeeds or not.
                connection?.disconnect()
            }
        } ?: run {
            Log.e(TAG, "Request timed out after ${OVERALL_TIMEOUT}ms")
            null
        }
    }

    /**
     * Returns a set of song URLs and is all-or-nothing. One malformed entry or an entry without
     * "url" discards the whole set. Every fetched song then counts as new on this run.
     */
    private fun parseStoredSongs(jsonString: String): Set<String> {
        return try {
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
     * Keeps the server's order. A song whose "url" appears twice in the fetched array is added
     * twice. A fetched entry without "url" throws out to doWork, which turns it into a retry.
     */
    private fun findNewSongs(currentSongs: JSONArray, lastCheckedSongs: Set<String>): List<JSONObject> {
        val newSongs = mutableListOf<JSONObject>()
        for (i in 0 until currentSongs.length()) {
            val song = currentSongs.getJSONObject(i)
            val url = song.getString("url")
            if (url !in lastCheckedSongs) {
                newSongs.add(song)
            }
        }
        return newSongs
    }

    suspend fun showNotification(newSongs: List<JSONObject>) {
        // Called before every post. Re-registering an existing channel ID only refreshes its name
        // and description, so repeating it is harmless.
        createNotificationChannel()

        // Intent to play the new tracks
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            action = "PLAY_NEW_TRACKS"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("new_songs_count", newSongs.size)
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for MainActivity
        // is reused with its extras replaced. The count MainActivity receives is therefore the
        // latest one. FLAG_IMMUTABLE keeps the receiver from altering it.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = StringManager.getString("new_tracks_notification_title")
        val messageText = StringManager.getNewTracksNotificationText(newSongs.size)
        val actionText = StringManager.getString("play_new_tracks")

        // Tapping the body and pressing the action button fire the same intent. Auto-cancel
        // dismisses the notification after a body tap.
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(title)
            .setContentText(messageText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .addAction(R.drawable.ic_play, actionText, pendingIntent)
            .build()

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)

        Log.d(TAG, "Notification shown for ${newSongs.size} new songs")
    }

    /**
     * Importance only takes effect when the channel is first created; the user's later changes to
     * it are kept.
     */
    private fun createNotificationChannel() {
        val channelName = StringManager.getString("notify_new_tracks")
        val channelDescription = StringManager.getString("notify_new_tracks_desc")
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, channelName, importance).apply {
            description = channelDescription
        }

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
