/*
 * Fetches a device's notifications from the stats server and sends read, delete and reply actions
 * to it. Every call goes through send, which runs the HTTP request on the IO dispatcher and turns
 * non-2xx replies and exceptions into null. The GET path parses the reply into Notification
 * objects, while the POST actions go through post, which reduces the reply to a Boolean. One
 * shared instance from getInstance owns the OkHttp client.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.util.Log
import dk.bravotix.theoutskirtsplayer.ui.components.Notification
import dk.bravotix.theoutskirtsplayer.ui.components.NotificationType
import java.net.URLEncoder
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
 * Henter og håndterer enhedens notifikationer (kommentarer, ratings og svar) på samme stats-endpoint
 * som TelemetryManager. Fejl giver en tom liste eller false, aldrig en exception.
 */
class NotificationService(context: Context) {
    companion object {
        private const val TAG = "NotificationService"
        private const val STATS_BASE_URL = "https://stats.example/mp3s/stats/stats.php"
        /**
         * The field is volatile and checked a second time inside synchronized, so two threads
         * never build two instances and each sees a fully built one.
         */
        @Volatile private var instance: NotificationService? = null

        /** Én fælles instans for hele appen */
        fun getInstance(context: Context): NotificationService =
            instance ?: synchronized(this) { instance ?: NotificationService(context).also { instance = it } }
    }

    /**
     * One client serves all calls; connect, read and write each stop after 10 seconds, and send
     * reports a timeout as null.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Hent notifikationer for enheden i serverens rækkefølge
     */
    suspend fun getNotifications(deviceId: String, includeRead: Boolean = true): List<Notification> {
        try {
            // The device id is URL-encoded, and includeRead is sent as 1 or 0.
            val url = "$STATS_BASE_URL?action=get_notifications&device_id=${URLEncoder.encode(deviceId, "UTF-8")}&include_read=${if (includeRead) 1 else 0}"
            // A failed request and a reply without a notifications array both give an empty list.
            val array = JSONObject(send(Request.Builder().url(url).build()) ?: return emptyList())
                .optJSONArray("notifications") ?: return emptyList()
            return (0 until array.length()).map { i ->
                val n = array.getJSONObject(i)
                // An entry with a missing id, an unknown type name or malformed JSON throws, and
                // the catch below then turns the whole result into an empty list.
                Notification(
                    id = n.getLong("id"),
                    type = NotificationType.valueOf(n.getString("type")),
                    title = n.optString("title"),
                    message = n.optString("message"),
                    songId = if (n.isNull("song_id")) null else n.getInt("song_id"),
                    songName = n.text("song_name"),
                    fromDevice = n.text("from_device"),
                    timestamp = n.optLong("timestamp"),
                    isRead = n.optBoolean("is_read"),
                    commentId = if (n.isNull("comment_id")) null else n.getLong("comment_id"),
                    originalComment = n.text("original_comment")
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved hentning af notifikationer", e)
            return emptyList()
        }
    }

    /** Markér notifikationerne som læst */
    suspend fun markAsRead(deviceId: String, ids: List<Long>): Boolean =
        post("mark_notifications_read", JSONObject().put("device_id", deviceId).put("notification_ids", JSONArray(ids)))

    /** Markér alle enhedens notifikationer som læst */
    suspend fun markAllAsRead(deviceId: String): Boolean =
        post("mark_all_notifications_read", JSONObject().put("device_id", deviceId))

    /** Slet en notifikation */
    suspend fun deleteNotification(deviceId: String, id: Long): Boolean =
        post("delete_notification", JSONObject().put("device_id", deviceId).put("notification_id", id))

    /** Svar på en kommentar; forfatteren får en COMMENT_REPLY */
    suspend fun replyToComment(deviceId: String, commentId: Long, text: String): Boolean =
        post("reply_to_comment", JSONObject().put("device_id", deviceId).put("comment_id", commentId).put("reply_text", text))

    /** Som TelemetryManager: succes kræver 2xx og den præcise tekst "success":true i svaret */
    private suspend fun post(action: String, body: JSONObject): Boolean {
        // The action goes in the query string and the fields go in a JSON body.
        val request = Request.Builder().url("$STATS_BASE_URL?action=$action")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        val response = send(request)
        // A null reply counts as failure, and the match is literal, so a reply with a space after
        // the colon also counts as failure.
        val success = response?.contains("\"success\":true") == true
        if (!success) Log.w(TAG, "Fejl ved $action: $response")
        return success
    }

    /** Kaldet kører på IO; ikke-2xx, netværksfejl og andre fejl giver null */
    private suspend fun send(request: Request): String? = withContext(Dispatchers.IO) {
        try {
            // use closes the response; the body is read inside it, before the close.
            httpClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        } catch (e: Exception) {
            Log.e(TAG, "Netværksfejl ved ${request.url}", e)
            null
        }
    }

    /**
     * Unlike the stats screen's text helper, a missing or JSON null value gives null here rather
     * than an empty string.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)
}
