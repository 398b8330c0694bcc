/*
 * Starts local playback after the queue has changed. It waits briefly, copies the audio manager's
 * current volume onto the player and calls play. Both player steps are skipped when the service
 * has no player.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import kotlinx.coroutines.delay

// Opdater MediaSession metadata og start afspilning via Media3
suspend fun startPlaybackAfterQueueUpdate(title: String, service: MusicPlayerService) {
    // Vent kort på mediaItem overgang
    delay(100)
    Log.d("MusicPlayerService", "MediaSession metadata opdateret via Media3: $title")
    // Sæt volumen fra AudioManager
    service.player?.volume = service.audioManager.getCurrentVolume()
    // Forsøg autostart via Media3
    service.player?.play()
    Log.d("MusicPlayerService", "Afspilning startet for $title efter Media3 queue opdatering")
}
