/*
 * Turns player-status broadcasts into a call on one shared callback. onReceive checks the action,
 * reads the position, duration and volume extras, decodes optional Base64 cover art into an
 * ImageBitmap and passes all four to the function last given to setCallback. Broadcasts that
 * arrive before setCallback or after clearCallback are dropped.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

class PlayerStatusReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Held in the companion, so every receiver instance shares it, and a later setCallback
         * replaces the earlier one.
         */
        private var statusCallback: ((Long, Long, Float, ImageBitmap?) -> Unit)? = null
        
        fun setCallback(callback: (Long, Long, Float, ImageBitmap?) -> Unit) {
            statusCallback = callback
        }
        
        fun clearCallback() {
            statusCallback = null
        }
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "dk.bravotix.theoutskirtsplayer.PLAYER_STATUS") {
            val position = intent.getLongExtra("position", 0L)
            val duration = intent.getLongExtra("duration", 0L)
            // Missing extras fall back to 0 for position and duration and 1.0 for volume.
            val volume = intent.getFloatExtra("volume", 1.0f)
            
            // Dekod album art hvis det findes
            val coverArtBase64 = intent.getStringExtra("coverArt")
            val coverArt = if (coverArtBase64 != null) {
                val bytes = Base64.decode(coverArtBase64, Base64.DEFAULT)
                // decodeByteArray returns null when the bytes are not an image, so coverArt is
                // null in that case.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } else {
                null
            }
            
            statusCallback?.invoke(position, duration, volume, coverArt)
        }
    }
}
