/*
 * Sends a play_start telemetry event for a newly started song. It adds file size and duration from
 * getFileMetadata rather than the player's current duration. Play time and completion are zero at
 * start. Exceptions, including any from the metadata lookup, are logged and swallowed.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

internal suspend fun MusicPlayerService.recordPlayStartEvent(title: String, url: String) {
    try {
        Log.d("MusicPlayerService", "=== PLAY START TELEMETRI ===")
        Log.d("MusicPlayerService", "Current song: $title")
        Log.d("MusicPlayerService", "Cast connected: $isCastConnected")
        Log.d("MusicPlayerService", "Connected cast device: ${connectedCastDeviceName ?: "NULL"}")
        val castDeviceName = if (isCastConnected) connectedCastDeviceName else null
        // Unlike the other events, durationSeconds comes from this lookup and is already in
        // seconds, so it is sent without a millisecond conversion.
        val (fileSize, duration) = getFileMetadata(url)
        val folder = extractFolderFromUrl(url)
        Log.d("MusicPlayerService", "Sending play start telemetry with cast device: ${castDeviceName ?: "NULL"}")
        telemetryManager.recordPlayEvent(
            songName = title,
            songUrl = url,
            eventType = "play_start",
            playPositionSeconds = (currentPosition / 1000).toInt(),
            playDurationSeconds = 0,
            completionPercentage = 0f,
            castDeviceName = castDeviceName,
            fileSize = fileSize,
            durationSeconds = duration,
            folder = folder
        )
        Log.d("MusicPlayerService", "Play start event registreret for: $title (fileSize: ${fileSize}, duration: ${duration}s)")
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved registrering af play start event", e)
    }
}
