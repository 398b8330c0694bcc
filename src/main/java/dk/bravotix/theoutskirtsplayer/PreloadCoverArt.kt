package dk.bravotix.theoutskirtsplayer

import android.util.Log

/**
 * Preloads cover art for the first few songs in the list
 */
suspend fun preloadCoverArt(songList: List<Song>, model: MusicPlayerViewModel) {
    // Only the first 10 are loaded. A failed cover is logged and skipped, so the rest still load.
    val songsToPreload = songList.take(10) // Preload first 10 songs
    for (song in songsToPreload) {
        try {
            model.coverArtManager.getCoverArt(song.url)
        } catch (e: Exception) {
            Log.d("MusicPlayerViewModel", "Kunne ikke preloade cover art for: ${song.name}")
        }
    }
}
