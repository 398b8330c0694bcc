/*
 * Builds and posts the ongoing media-style playback notification and removes it again.
 * createNotificationChannel must run before posting, because the builder targets that channel.
 * createNotification assembles title, text, cover art and control actions, usually with
 * createPendingIntent as the tap target, and updateNotification then posts the result. Each
 * control action is a PendingIntent to MusicPlayerService that carries an action string, while the
 * tap target reopens MainActivity. Posting and cancelling share notification ID 1.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.NotificationCompat

class NotificationManager(private val context: Context) {
    
    /**
     * This is the system NotificationManager; it is fully qualified because this class has the
     * same name.
     */
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    /**
     * Must match between channel creation and the builder, or posting targets a channel that was
     * never created.
     */
    private val channelId = "music_player_channel"
    
    fun createNotificationChannel() {
        val channel = NotificationChannel(
            channelId,
            "Music Player",
            android.app.NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Music player controls"
            // Low importance and no badge keep the persistent player notification unobtrusive.
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
        Log.d("NotificationManager", "Notification channel oprettet")
    }
    
    fun createNotification(
        title: String,
        text: String,
        pendingIntent: PendingIntent,
        isPlaying: Boolean = false,
        coverArt: ByteArray? = null
    ): android.app.Notification {
        // Removes every ".mp3" in any case anywhere in the title, e.g. "Track.MP3" becomes
        // "Track".
        val cleanTitle = title.replace(".mp3", "", ignoreCase = true)
        // Ongoing, alert-once and silent let repeated updates, such as play/pause toggles, replace
        // the notification without sound or re-alerting.
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(cleanTitle)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        
        // Add cover art as large icon if available, otherwise use default music note
        val largeIcon: Bitmap? = coverArt?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            ?: BitmapFactory.decodeResource(context.resources, R.drawable.ic_music_note)
        // If coverArt is null, or decodeByteArray returns null for bytes it cannot decode, the
        // elvis falls back to the bundled music-note drawable.
        notificationBuilder.setLargeIcon(largeIcon)
        
        // Add media notification style for music controls
        notificationBuilder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(1, 3, 4)
        )
        
        // Add playback controls
        addPlaybackControls(notificationBuilder, isPlaying)
        
        // Compact view indices 1, 3 and 4 refer to the actions added by addPlaybackControls:
        // Play/Pause, Stop and the close action.
        return notificationBuilder.build()
    }
    
    /**
     * Adds the actions in a fixed order: Previous (0), Play/Pause (1), Next (2), Stop (3) and the
     * close action (4). Reordering them changes which buttons the compact view shows.
     */
    private fun addPlaybackControls(
        builder: NotificationCompat.Builder,
        isPlaying: Boolean
    ) {
        // Previous button
        val previousIntent = Intent(context, MusicPlayerService::class.java).apply {
            action = "dk.bravotix.theoutskirtsplayer.action.PREVIOUS"
        }
        // Each button gets its own action and request code (1 to 5), so the PendingIntents stay
        // distinct and FLAG_UPDATE_CURRENT refreshes only its own.
        val previousPendingIntent = PendingIntent.getService(
            context, 1, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(
            android.R.drawable.ic_media_previous,
            "Previous",
            previousPendingIntent
        )
        
        // Play/Pause button
        val playPauseIntent = Intent(context, MusicPlayerService::class.java).apply {
            // While playing the button sends PAUSE, otherwise PLAY; the icon and label below
            // follow the same flag, so rebuild the notification whenever isPlaying changes.
            action = if (isPlaying) "dk.bravotix.theoutskirtsplayer.action.PAUSE" else "dk.bravotix.theoutskirtsplayer.action.PLAY"
        }
        val playPausePendingIntent = PendingIntent.getService(
            context, 2, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(
            if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            if (isPlaying) "Pause" else "Play",
            playPausePendingIntent
        )
        
        // Next button
        val nextIntent = Intent(context, MusicPlayerService::class.java).apply {
            action = "dk.bravotix.theoutskirtsplayer.action.NEXT"
        }
        val nextPendingIntent = PendingIntent.getService(
            context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(
            android.R.drawable.ic_media_next,
            "Next",
            nextPendingIntent
        )
        
        // Stop button
        val stopIntent = Intent(context, MusicPlayerService::class.java).apply {
            action = "dk.bravotix.theoutskirtsplayer.action.STOP"
        }
        val stopPendingIntent = PendingIntent.getService(
            context, 4, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            stopPendingIntent
        )
        
        // Close app button
        val closeAppIntent = Intent(context, MusicPlayerService::class.java).apply {
            action = "dk.bravotix.theoutskirtsplayer.action.CLOSE_APP"
        }
        val closeAppPendingIntent = PendingIntent.getService(
            context, 5, closeAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Unlike the other buttons, this one uses an app drawable rather than a platform icon.
        builder.addAction(
            R.drawable.ic_power,
            "Luk",
            closeAppPendingIntent
        )
    }
    
    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of stacking a
     * new one on top.
     */
    fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    
    fun updateNotification(notification: android.app.Notification) {
        // Reusing ID 1 replaces the shown notification in place; hideNotification cancels the same
        // ID.
        notificationManager.notify(1, notification)
        Log.d("NotificationManager", "Notification opdateret")
    }
    
    fun hideNotification() {
        // Only notification ID 1 is cancelled; other notifications stay.
        notificationManager.cancel(1)
        Log.d("NotificationManager", "Notification skjult")
    }
}
