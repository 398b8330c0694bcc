/*
 * Pulls the embedded picture from a song's URL, keeps it in currentCoverArt, and shows it in or
 * clears it from the UI on the main thread.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MusicPlayerService.loadCoverArt(newSong: Song) {
    val retriever = android.media.MediaMetadataRetriever()
    try {
        retriever.setDataSource(newSong.url, mapOf())
        val coverArtBytes = retriever.getEmbeddedPicture()
        
        if (coverArtBytes != null) {
            // The field is set before the switch to the main thread, so it already holds the new
            // art or null while the UI update is pending.
            currentCoverArt = coverArtBytes
            withContext(Dispatchers.Main) {
                applyCoverArt(this@loadCoverArt, coverArtBytes)
            }
            Log.d("MusicPlayerService", "Cover art hentet for sang-skift: ${newSong.name}")
        } else {
            currentCoverArt = null
            withContext(Dispatchers.Main) {
                clearCoverArt(this@loadCoverArt)
            }
            Log.d("MusicPlayerService", "Ingen cover art fundet for sang-skift: ${newSong.name}")
        }
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved hentning af cover art for sang-skift: ${newSong.name}", e)
        currentCoverArt = null
        // On failure this clears only the notification's art, using a different helper from the
        // one the no-picture branch uses.
        withContext(Dispatchers.Main) {
            clearCoverArtNotification(this@loadCoverArt)
        }
    } finally {
        retriever.release()
    }
}
