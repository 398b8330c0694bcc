/*
 * Waits one second, then, if MainActivity holds an ActivityTracker, marks the new song as playing
 * from zero with the service's duration and cast device; errors are only logged.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

import kotlinx.coroutines.delay

/**
 * Hjælpefunktion til at spore ny sang i ActivityTracker
 */
suspend fun trackNewSongInActivity(service: MusicPlayerService, newSong: Song) {
    // currentDuration is read after this wait, not before.
    delay(1000)
    try {
        // With no tracker instance, nothing happens and nothing is logged.
        MainActivity.activityTrackerInstance?.let { tracker ->
            val duration = (service.currentDuration / 1000).toInt()
            tracker.setPlayingStatus(
                songName = newSong.name,
                songUrl = newSong.url,
                positionSeconds = 0,
                durationSeconds = duration,
                castDevice = service.connectedCastDeviceName
            )
            Log.d("MusicPlayerService", "ActivityTracker opdateret for ny sang: ${newSong.name}")
        }
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved ActivityTracker opdatering for ny sang", e)
    }
}
