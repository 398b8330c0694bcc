package dk.bravotix.theoutskirtsplayer.utils

import java.util.Locale

/**
 * A play position in milliseconds as minutes and seconds: 215432 gives "3:35".
 */
fun formatTime(ms: Long): String = String.format(Locale.ROOT, "%d:%02d", ms / 60000, ms / 1000 % 60)
