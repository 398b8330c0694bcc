/*
 * Fetches root songs, waits 100 ms, loads favorites and checks server favorites, then always
 * returns true.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.delay

suspend fun loadSongsFromFeeder(viewModel: MusicPlayerViewModel): Boolean {
    viewModel.fetchRootSongsFromFeeder()
    delay(100)
    viewModel.loadFavorites()
    viewModel.checkForServerFavorites()
    return true
}
