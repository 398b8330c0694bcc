package dk.bravotix.theoutskirtsplayer

import android.util.Log

/**
 * Hjælpefunktion til at registrere start af ny sang telemetri
 */
suspend fun recordNewSongStart(newSong: Song, service: MusicPlayerService) {
    try {
        Log.d("MusicPlayerService", "=== NY SANG START TELEMETRI ===")
        Log.d("MusicPlayerService", "Ny sang: ${newSong.name}")
        // The device name is sent only while a cast session is connected. Otherwise it is null,
        // even if a name is still stored.
        val castDeviceName = if (service.isCastConnected) service.connectedCastDeviceName else null
        val folder = service.extractFolderFromUrl(newSong.url)
        val (fileSize, totalDuration) = service.getFileMetadata(newSong.url)
        // Start events carry zero played time and zero percent. The track length goes in
        // durationSeconds, taken from the file metadata.
        service.telemetryManager.recordPlayEvent(
            songName = newSong.name,
            songUrl = newSong.url,
            eventType = "play_start",
            playPositionSeconds = 0,
            playDurationSeconds = 0,
            completionPercentage = 0f,
            castDeviceName = castDeviceName,
            fileSize = fileSize,
            durationSeconds = totalDuration,
            folder = folder
        )
        Log.d("MusicPlayerService", "Ny sang start telemetri sendt for: ${newSong.name}")
    } catch (e: Exception) {
        Log.e("MusicPlayerService", "Fejl ved registrering af ny sang start telemetri", e)
    }
}
