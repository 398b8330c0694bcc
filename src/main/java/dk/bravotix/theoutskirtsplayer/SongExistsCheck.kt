package dk.bravotix.theoutskirtsplayer

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

internal class SongExistsCheck(private val songUrl: String) {
	suspend operator fun invoke(): Boolean {
		return try {
			// Hvis det er en lokal fil, antag at den findes
			if (songUrl.startsWith("file://") || songUrl.contains("/cache/")) {
				// Local paths skip the network; any URL containing /cache/ counts as present.
				return true
			}
			
			val url = URL(songUrl)
			val connection = url.openConnection() as HttpURLConnection
			// HEAD returns only status and headers; connect and read each time out after 5 s.
			connection.requestMethod = "HEAD"
			connection.connectTimeout = 5000
			connection.readTimeout = 5000
			
			val responseCode = try { connection.responseCode } finally { connection.disconnect() }
			
			// 200 betyder fil findes, alt andet betyder den ikke findes eller ikke er tilgængelig
			responseCode == HttpURLConnection.HTTP_OK
		} catch (e: Exception) {
			Log.e("MusicPlayerViewModel", "Fejl ved tjek af sang eksistens: $songUrl", e)
			false // Ved fejl antager vi filen ikke findes
		}
	}
}
