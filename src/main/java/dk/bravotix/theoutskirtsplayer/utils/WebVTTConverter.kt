/*
 * Each lyric line becomes a cue whose start and end times are written as hours, minutes, seconds
 * and milliseconds.
 */
package dk.bravotix.theoutskirtsplayer.utils

import dk.bravotix.theoutskirtsplayer.data.LyricData
import java.util.Locale

/**
 * Turns lyrics into a WebVTT text track for Cast receivers.
 */
object WebVTTConverter {
    /**
     * One cue per line; empty text when there are no lines.
     */
    fun convertToWebVTT(lyrics: LyricData): String {
        if (lyrics.lines.isEmpty()) return ""
        // The header, the blank line between cues and the one closing newline come from
        // joinToString's prefix, separator and postfix.
        return lyrics.lines.joinToString("\n\n", "WEBVTT\n\n", "\n") {
            "${timestamp(it.startTime)} --> ${timestamp(it.endTime)}\n${it.text}"
        }
    }

    /** 3723004 ms gives "01:02:03.004". */
    private fun timestamp(ms: Long) =
        String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000)
}
