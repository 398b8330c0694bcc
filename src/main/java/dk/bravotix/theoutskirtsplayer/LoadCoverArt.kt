/*
 * Reads the picture embedded in the track at url and hands it to the service. The bytes are stored
 * in currentCoverArt, and the art is applied or cleared on the main thread.
 */
package dk.bravotix.theoutskirtsplayer

import android.media.MediaMetadataRetriever
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun loadCoverArt(url: String, service: MusicPlayerService, title: String) {
    // Waits half a second before opening the source.
    delay(500)
    val retriever = MediaMetadataRetriever()
    try {
        // Opens the url with an empty header map.
        retriever.setDataSource(url, HashMap<String, String>())
        val artwork = retriever.embeddedPicture
        if (artwork != null) {
            service.currentCoverArt = artwork
            withContext(Dispatchers.Main) {
                applyCoverArt(service, artwork)
            }
            Log.d("MusicPlayerService", "Cover art hentet for $title")
        } else {
            service.currentCoverArt = null
            withContext(Dispatchers.Main) {
                clearCoverArt(service)
            }
            Log.d("MusicPlayerService", "Ingen cover art fundet for $title")
        }
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved hentning af cover art for $title", e)
        service.currentCoverArt = null
        // On a failure the stored art is cleared, but this path calls clearCoverArtNotification
        // instead of clearCoverArt.
        withContext(Dispatchers.Main) {
            clearCoverArtNotification(service)
        }
    } finally {
        // Runs on every path, so the retriever is released even after an error.
        retriever.release()
    }
}
