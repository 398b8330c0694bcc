/*
 * Sends a play_stop telemetry event for the song that was playing before. It is built from the
 * previous* fields on the service rather than the live player state, and those fields are reset
 * afterwards. Play time is the accumulated session time for that song, and completion is derived
 * from its last saved position and duration. Exceptions are logged and swallowed, and in that case
 * the previous* fields keep their values.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

/**
 * Sender telemetri for forrige sang
 */
internal suspend fun MusicPlayerService.recordPlayStopEventForPreviousSong(title: String, url: String) {
    try {
        Log.d("MusicPlayerService", "=== PLAY STOP TELEMETRI ===")
        Log.d("MusicPlayerService", "Previous song: $title")
        Log.d("MusicPlayerService", "Cast connected: $isCastConnected")
        Log.d("MusicPlayerService", "Connected cast device: ${connectedCastDeviceName ?: "NULL"}")
        
        // Whole seconds of accumulated play, e.g. 90,500 ms becomes 90.
        val playDuration = (previousSessionPlayTime / 1000).toInt()
        Log.d("MusicPlayerService", "Debug STOP - previousSessionPlayTime: ${previousSessionPlayTime}ms")
        Log.d("MusicPlayerService", "Debug STOP - playDuration: ${playDuration}s")
        // A zero saved duration gives 0% without calling the calculator.
        val completionPercentage = if (previousSongDuration > 0) {
            telemetryManager.calculateCompletionPercentage(
                playPosition = (previousSongPosition / 1000).toInt(),
                totalDuration = (previousSongDuration / 1000).toInt()
            )
        } else {
            0.0f
        }
        
        val castDeviceName = if (isCastConnected) connectedCastDeviceName else null
        val folder = extractFolderFromUrl(url)
        Log.d("MusicPlayerService", "Sending play stop telemetry - total session play time: ${playDuration}s")
        telemetryManager.recordPlayEvent(
            songName = title,
            songUrl = url,
            eventType = "play_stop",
            playPositionSeconds = (previousSongPosition / 1000).toInt(),
            playDurationSeconds = playDuration,
            completionPercentage = completionPercentage,
            castDeviceName = castDeviceName,
            durationSeconds = (previousSongDuration / 1000).toInt(),
            folder = folder
        )
        Log.d("MusicPlayerService", "Play stop event registreret for forrige sang: $title, total session play time: ${playDuration}s, completion: ${completionPercentage}%")
        // Clearing these marks the previous song as reported; the URL, the title and every timing
        // field return to empty values.
        previousSongUrl = null
        previousSongTitle = null
        previousPlayStartTime = 0L
        previousSongPosition = 0L
        previousSongDuration = 0L
        previousSessionPlayTime = 0L
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved registrering af play stop event for forrige sang", e)
    }
}
