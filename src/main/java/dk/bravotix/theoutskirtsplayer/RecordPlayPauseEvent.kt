/*
 * Sends a play_pause telemetry event for the current song. The service's millisecond position and
 * duration, and the given incremental play time, are converted to whole seconds. Completion comes
 * from telemetryManager only when a duration is known, and the cast device name is attached only
 * while a cast session is connected. Any exception is logged and swallowed, so a telemetry failure
 * never reaches the caller.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

internal suspend fun MusicPlayerService.recordPlayPauseEvent(title: String, incrementalPlayTime: Long, url: String) {
    try {
        Log.d("MusicPlayerService", "=== PLAY PAUSE TELEMETRI ===")
        Log.d("MusicPlayerService", "Current song: $title")
        Log.d("MusicPlayerService", "Cast connected: $isCastConnected")
        Log.d("MusicPlayerService", "Connected cast device: ${connectedCastDeviceName ?: "NULL"}")
        
        // Integer division truncates before the Int conversion, e.g. 2,999 ms becomes 2 s.
        val playDuration = (incrementalPlayTime / 1000).toInt()
        Log.d("MusicPlayerService", "Debug PAUSE - incrementalPlayTime: ${incrementalPlayTime}ms")
        Log.d("MusicPlayerService", "Debug PAUSE - playDuration: ${playDuration}s")
        Log.d("MusicPlayerService", "Debug PAUSE - totalSessionPlayTime: ${totalSessionPlayTime}ms")
        // A zero or negative duration skips the calculation and reports 0% instead.
        val completionPercentage = if (currentDuration > 0) {
            telemetryManager.calculateCompletionPercentage(
                playPosition = (currentPosition / 1000).toInt(),
                totalDuration = (currentDuration / 1000).toInt()
            )
        } else {
            0.0f
        }
        
        // Hent cast information
        val castDeviceName = if (isCastConnected) connectedCastDeviceName else null
        
        // Udtræk mappe fra URL'en
        val folder = extractFolderFromUrl(url)
        
        Log.d("MusicPlayerService", "Sending play pause telemetry - actual play time: ${playDuration}s")
        // playDurationSeconds carries only this increment; totalSessionPlayTime is logged but not
        // sent.
        telemetryManager.recordPlayEvent(
            songName = title,
            songUrl = url,
            eventType = "play_pause",
            playPositionSeconds = (currentPosition / 1000).toInt(),
            playDurationSeconds = playDuration,
            completionPercentage = completionPercentage,
            castDeviceName = castDeviceName,
            durationSeconds = (currentDuration / 1000).toInt(),
            folder = folder
        )
        
        Log.d("MusicPlayerService", "Play pause event registreret for: $title, actual play time: ${playDuration}s, completion: ${completionPercentage}%")
        
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved registrering af play pause event", e)
    }
}
