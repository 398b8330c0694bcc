/*
 * Posts one notification announcing newly found tracks. Tapping it and pressing its play action
 * both open MainActivity with a PLAY_NEW_TRACKS action and the song count. On every call,
 * showNotification registers the channel, builds the intent, fetches localized strings from
 * StringManager, then builds and posts the notification.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import org.json.JSONObject

class NewTracksNotificationHelper(private val context: Context) {
    
    companion object {
        private const val TAG = "NewTracksNotificationHelper"
        private const val CHANNEL_ID = "new_tracks_notifications"
        /**
         * Fixed ID, so each call replaces the previous new-tracks notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 1001
    }
    
    suspend fun showNotification(newSongs: List<JSONObject>) {
        // Creating a channel that already exists does not fail, so this runs on every call to make
        // sure the channel is there before notify.
        createNotificationChannel()
        
        // Create intent to open the app
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "PLAY_NEW_TRACKS"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Only the count is passed on; the JSON contents of newSongs are not put in the
            // intent.
            putExtra("new_songs_count", newSongs.size)
        }
        
        // A fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its count extra on each call.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Notification strings
        val title = StringManager.getString("new_tracks_notification_title")
        val text = StringManager.getNewTracksNotificationText(newSongs.size)
        val actionText = StringManager.getString("play_new_tracks")
        
        // The same PendingIntent serves both the tap and the play action; setAutoCancel dismisses
        // the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .addAction(
                R.drawable.ic_play,
                actionText,
                pendingIntent
            )
            .build()
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
        
        Log.d(TAG, "Manual notification shown for ${newSongs.size} new songs")
    }
    
    private fun createNotificationChannel() {
        // Notification channel strings
        val name = StringManager.getString("notify_new_tracks")
        val description = StringManager.getString("notify_new_tracks_desc")
        
        val channel = NotificationChannel(
            CHANNEL_ID,
            name,
            android.app.NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // this. separates the channel's field from the local description it is set from.
            this.description = description
        }
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
