/*
 * Turns an automatic song change during casting into two telemetry events on the CastManager: a
 * play_stop for the outgoing song, then a play_start for the incoming one. Both songs are looked
 * up by index in songQueue. The stop event takes CastManager's current position, duration and
 * connected device name as they stand when the call runs.
 */
package dk.bravotix.theoutskirtsplayer.cast

import android.util.Log

/**
 * CastManager - Sang skifte telemetri tracking
 */

/**
 * Registrerer sang skifte telemetri korrekt (stop forrige sang, start ny sang)
 */
internal suspend fun CastManager.sendSongChangeTelemetry(previousIndex: Int, newIndex: Int) {
    try {
        val queue = songQueue
        val previousSong = if (previousIndex >= 0 && previousIndex < queue.size) queue[previousIndex] else null
        val currentSong = if (newIndex >= 0 && newIndex < queue.size) queue[newIndex] else null        
        // Both indices must lie inside the queue; if either is out of range, nothing is recorded,
        // not even the stop event.
        if (previousSong == null || currentSong == null) return
        Log.d(
            "CastManager",
            "=== CAST AUTOMATISK SANG SKIFT TELEMETRI ===",
        )
        Log.d("CastManager", "Forrige sang: ${previousSong.name}")
        Log.d("CastManager", "Ny sang: ${currentSong.name}")
        // Prepare stop telemetry for previous song using current cast position
        val position = _currentPosition.value
        val duration = _duration.value
    // Milliseconds are cut down to whole seconds, so 125900 ms becomes 125.
    val positionSeconds = (position / 1000L).toInt()
        val durationSeconds = (duration / 1000L).toInt()
        // For example, 90 s of 180 s gives 50f, and the result is clamped to 0..100. A zero
        // duration yields 0f instead of dividing by zero.
        val completionPercentage = if (durationSeconds > 0) {
            ((positionSeconds.toFloat() / durationSeconds.toFloat()) * 100f)
                .coerceIn(0f, 100f)
        } else 0f
        // Send stop event for previous song
        telemetryManager.recordPlayEvent(
            songName = previousSong.name,
            songUrl = previousSong.url,
            eventType = "play_stop",
            playPositionSeconds = positionSeconds,
            playDurationSeconds = 0,
            completionPercentage = completionPercentage,
            castDeviceName = _connectedDeviceName.value,
            durationSeconds = durationSeconds
        )
        Log.d(
            "CastManager",
            "Cast automatisk sang skift telemetri sendt for: ${previousSong.name}",
        )
        // Send start event for new song
        telemetryManager.recordPlayEvent(
            songName = currentSong.name,
            songUrl = currentSong.url,
            eventType = "play_start",
            playPositionSeconds = 0,
            playDurationSeconds = 0,
            completionPercentage = 0f,
            castDeviceName = _connectedDeviceName.value
        )
        Log.d(
            "CastManager",
            "Cast ny sang start telemetri sendt for: ${currentSong.name}",
        )
    } catch (e: Exception) {
        // Errors are logged and swallowed here. If recording the stop event throws, the start
        // event is skipped as well.
        Log.e(
            "CastManager",
            "Fejl ved registrering af Cast automatisk sang skift telemetri",
            e,
        )
    }
}
