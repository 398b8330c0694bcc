/*
 * Turns each emitted list of stored favorites into Song objects built from name and url, logs
 * every url, and replaces the view model's whole favorites list.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import dk.bravotix.theoutskirtsplayer.data.FavoriteSong
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesCollector(private val model: MusicPlayerViewModel) : FlowCollector<List<FavoriteSong>> {
    override suspend fun emit(list: List<FavoriteSong>) {
        model._favorites.value = list.map { fav ->
            Log.d("FavoritesDebug", "Favorite: ${fav.url}")
            Song(fav.name, fav.url, false)
        }
    }
}
