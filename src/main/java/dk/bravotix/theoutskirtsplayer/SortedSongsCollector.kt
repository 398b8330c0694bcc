/*
 * Hands each non-empty sorted song list to the music service as its active list, logging the
 * count.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class SortedSongsCollector(
    private val activity: MainActivity
) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        // An empty list sends no update to the service.
        if (value.isNotEmpty()) {
            Log.d("MainActivity", "Sorted songs ændret: ${value.size} sange - opdaterer service queue")
            activity.musicService?.setActiveSongList(value)
        }
    }
}
