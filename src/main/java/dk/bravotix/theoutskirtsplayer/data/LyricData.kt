/*
 * Looks up lyric lines by playback position in milliseconds, scanning in list order and taking the
 * first match.
 */
package dk.bravotix.theoutskirtsplayer.data

data class LyricData(
    val lines: List<LyricLine>
) {
    fun getCurrentLyric(currentPositionMs: Long): String? {
        // Both bounds are inclusive; the result is null between lines.
        return lines.firstOrNull { lyric ->
            currentPositionMs >= lyric.startTime && 
            currentPositionMs <= lyric.endTime
        }?.text
    }
    
    fun getNextLyric(currentPositionMs: Long): LyricLine? {
        return lines.firstOrNull { lyric ->
            lyric.startTime > currentPositionMs
        }
    }
}
