/*
 * Builds and sends a "play_complete" telemetry event for a finished track through the service's
 * telemetryManager. The listened time arrives as finalIncrementalTime in milliseconds and is sent
 * in whole seconds, while file size, total duration and folder are looked up from the URL through
 * the service. The cast device name goes along only while a cast session is connected. Debug lines
 * first dump the service's session timing fields. Any exception from the lookups or the send is
 * caught and logged, so the caller never sees a failure.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

/**
 * Hjælpefunktion til at registrere afspilningsfuldførelse telemetri
 */
suspend fun recordPlayComplete(title: String, service: MusicPlayerService, finalIncrementalTime: Long, url: String) {
    try {
        Log.d("MusicPlayerService", "=== PLAY COMPLETE TELEMETRI ===")
        Log.d("MusicPlayerService", "Current song: $title")
        Log.d("MusicPlayerService", "Cast connected: ${service.isCastConnected}")
        Log.d("MusicPlayerService", "Connected cast device: ${service.connectedCastDeviceName ?: "NULL"}")
        Log.d("MusicPlayerService", "Debug - sessionStartTime: ${service.sessionStartTime}")
        Log.d("MusicPlayerService", "Debug - totalSessionPlayTime: ${service.totalSessionPlayTime}")
        Log.d("MusicPlayerService", "Debug - totalPauseTime: ${service.totalPauseTime}")
        Log.d("MusicPlayerService", "Debug - currentTime: ${System.currentTimeMillis()}")
        // Integer division truncates, so 59999 ms gives 59 seconds.
        val playDuration = (finalIncrementalTime / 1000).toInt() // Konverter til sekunder
        Log.d("MusicPlayerService", "Debug - playDuration in seconds: $playDuration")
        // When no cast session is connected this is null, even if a device name is still stored.
        val castDeviceName = if (service.isCastConnected) service.connectedCastDeviceName else null
        // The pair is destructured as file size then total duration, the latter logged in seconds.
        val (fileSize, totalDuration) = service.getFileMetadata(url)
        val folder = service.extractFolderFromUrl(url)
        Log.d("MusicPlayerService", "Sending play complete telemetry - actual play time: ${playDuration}s (session time: ${service.totalSessionPlayTime}ms, pause time: ${service.totalPauseTime}ms)")
        // The position is the track length from currentDuration; the play duration is the listened
        // seconds. completionPercentage is always 100, however much was heard.
        service.telemetryManager.recordPlayEvent(
            songName = title,
            songUrl = url,
            eventType = "play_complete",
            playPositionSeconds = (service.currentDuration / 1000).toInt(), // Konverter til sekunder
            playDurationSeconds = playDuration,
            completionPercentage = 100f, // Afspilningen er fuldført
            castDeviceName = castDeviceName,
            fileSize = fileSize,
            durationSeconds = totalDuration,
            folder = folder
        )
        Log.d("MusicPlayerService", "Play complete event registreret for: $title, actual play time: ${playDuration}s (fileSize: $fileSize, totalDuration: ${totalDuration}s)")
    } catch (e: Exception) {
        // The event is dropped on failure, with no retry.
        Log.e("MusicPlayerService", "Fejl ved registrering af play complete event", e)
    }
}
