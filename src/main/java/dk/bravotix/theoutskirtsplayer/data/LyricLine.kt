/*
 * One timed lyric line, with start and end in milliseconds.
 */
package dk.bravotix.theoutskirtsplayer.data

data class LyricLine(
    val startTime: Long,
    val endTime: Long,
    val text: String
)
