/*
 * Reads a media URL's duration and byte size and returns them as a pair, size first and duration
 * second. MediaMetadataRetriever supplies the duration and a separate HEAD request supplies the
 * size. A failed size lookup nulls only the size, a retriever failure nulls both, and the
 * retriever is released either way.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

internal suspend fun MusicPlayerService.fetchFileMetadata(url: String): Pair<Long?, Int?> {
    val retriever = android.media.MediaMetadataRetriever()
    return try {
        retriever.setDataSource(url, mapOf())
        
        // Hent faktisk varighed fra metadata
        val durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
        // Milliseconds become whole seconds by truncation, so "215900" gives 215; missing or
        // non-numeric text gives null.
        val duration = durationStr?.toLongOrNull()?.div(1000)?.toInt()
        
        // Prøv at hente fil størrelse via HTTP HEAD request
        val fileSize = try {
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val contentLength = connection.contentLengthLong
            connection.disconnect()
            // A missing Content-Length reads as -1 and, like zero, becomes null.
            if (contentLength > 0) contentLength else null
        } catch (e: Exception) {
            Log.w("MusicPlayerService", "Kunne ikke hente fil størrelse for $url: ${e.message}")
            null
        }
        
        Pair(fileSize, duration)
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved hentning af fil metadata for $url", e)
        Pair(null, null)
    } finally {
        retriever.release()
    }
}
