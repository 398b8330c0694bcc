/*
 * Logs the old and new song names when playback advances on its own, then records a play_stop
 * telemetry event for the song being left. Any exception is logged and swallowed, including one
 * from an out-of-range newIndex, so nothing reaches the caller.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun MusicPlayerService.recordSongSwitchTelemetry(oldIndex: Int, newIndex: Int, player: ExoPlayer) {
    try {
        // An out-of-range oldIndex, such as -1, gives null and skips recording entirely.
        val previousSong = if (oldIndex in 0 until queueManager.songList.size) {
            queueManager.songList[oldIndex]
        } else null
        
        previousSong?.let { song ->
            Log.d("MusicPlayerService", "=== AUTOMATISK SANG SKIFT TELEMETRI ===")
            Log.d("MusicPlayerService", "Forrige sang: ${song.name}")
            Log.d("MusicPlayerService", "Ny sang: ${queueManager.songList[newIndex].name}")
            
            // Hent relevant data
            val device = if (isCastConnected) connectedCastDeviceName else null
            val mappe = extractFolderFromUrl(song.url)
            
            telemetryManager.recordPlayEvent(
                songName = song.name,
                songUrl = song.url,
                eventType = "play_stop",
                playPositionSeconds = (player.currentPosition / 1000).toInt(),
                playDurationSeconds = (totalSessionPlayTime / 1000).toInt(),
                completionPercentage = if (currentDuration > 0) {
                    // Brug TelemetryManager's beregning
                    telemetryManager.calculateCompletionPercentage(
                        playPosition = (player.currentPosition / 1000).toInt(),
                        totalDuration = (currentDuration / 1000).toInt()
                    )
                } else 0f,
                castDeviceName = device,
                durationSeconds = (currentDuration / 1000).toInt(),
                folder = mappe
            )
            
            Log.d("MusicPlayerService", "Automatisk sang skift telemetri sendt for: ${song.name}")
        }
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved registrering af automatisk sang skift telemetri", e)
    }
}
