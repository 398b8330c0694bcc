/*
 * Logs debug text that the Cast receiver sends over a custom namespace. JSON payloads supply
 * message and timestamp fields, with fallback text when a field is missing, and anything that is
 * not valid JSON is logged raw.
 */
package dk.bravotix.theoutskirtsplayer.cast

import android.util.Log
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import org.json.JSONObject

/**
 * Message receiver for debug messages from the Cast receiver
 */
internal class CastMessageReceiver : Cast.MessageReceivedCallback {
    override fun onMessageReceived(castDevice: CastDevice, namespace: String, message: String) {
        try {
            val json = JSONObject(message)
            val debugMessage = json.optString("message", "No message")
            val timestamp = json.optString("timestamp", "No timestamp")
            Log.d("CAST_RECEIVER_DEBUG", "[$timestamp] $debugMessage")
        } catch (e: Exception) {
            Log.d("CAST_RECEIVER_DEBUG", "Raw debug: $message")
        }
    }
}
