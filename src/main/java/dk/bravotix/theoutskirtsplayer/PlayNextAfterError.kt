package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.delay

/**
 * Hjælpefunktion til at afspille næste sang efter fejl
 */
suspend fun playNextAfterError(service: MusicPlayerService) {
    // delay is cancellable. Cancelling here means the next song is never started.
    delay(1000) // Vent 1 sekund før næste sang
    service.playNextSongWithRetry()
}
