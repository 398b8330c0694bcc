/*
 * Sends a play_resume telemetry event marking where playback restarts. It carries the current
 * position and duration in whole seconds, the song's folder and the cast device name when
 * connected. Exceptions are logged and swallowed.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

internal suspend fun MusicPlayerService.recordPlayResumeEvent(title: String, url: String) {
    try {
        Log.d("MusicPlayerService", "=== PLAY RESUME TELEMETRI ===")
        Log.d("MusicPlayerService", "Current song: $title")
        Log.d("MusicPlayerService", "Cast connected: $isCastConnected")
        Log.d("MusicPlayerService", "Connected cast device: ${connectedCastDeviceName ?: "NULL"}")
        // The name is dropped while no cast session is connected, even if a stale name is still
        // stored.
        val castDeviceName = if (isCastConnected) connectedCastDeviceName else null
        val folder = extractFolderFromUrl(url)
        Log.d("MusicPlayerService", "Sending play resume telemetry with cast device: ${castDeviceName ?: "NULL"}")
        // Played time is reported by the pause and stop events, not by this one.
        telemetryManager.recordPlayEvent(
            songName = title,
            songUrl = url,
            eventType = "play_resume",
            playPositionSeconds = (currentPosition / 1000).toInt(),
            playDurationSeconds = 0, // Ingen afspilning i dette event
            completionPercentage = 0f, // Ingen fuldførelse i dette event
            castDeviceName = castDeviceName,
            durationSeconds = (currentDuration / 1000).toInt(),
            folder = folder
        )
        Log.d("MusicPlayerService", "Play resume event registreret for: $title")
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved registrering af play resume event", e)
    }
}
