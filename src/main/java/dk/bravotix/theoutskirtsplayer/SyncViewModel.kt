/*
 * Copies the service's current song, play state, cover art and position into the view model, and
 * logs any error instead of throwing it.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

// Synkronisér ViewModel
suspend fun syncViewModel(title: String, url: String, vm: MusicPlayerViewModel, service: MusicPlayerService) {
    try {
        val song = Song(title, url)
        vm.setCurrentSong(song)
        vm.setPlaying(service.player?.isPlaying == true)
        // updateCoverArt is skipped when the service holds no art.
        service.currentCoverArt?.let { vm.updateCoverArt(it) }
        vm.updateCurrentLyric(service.currentPosition)
        Log.d("MusicPlayerService", "ViewModel synkroniseret: $title, spiller: ${service.isCurrentlyPlaying()}, position: ${service.currentPosition}")
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved synkronisering af ViewModel", e)
    }
}
