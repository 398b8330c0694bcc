/*
 * Waits three seconds, then clears the caller's checking flag; it never sets the flag itself.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the "checking new tracks" flag after a short delay
 */
suspend fun checkNewTracks(
    isCheckingNewTracks: MutableState<Boolean>,
) {
    delay(3000)
    isCheckingNewTracks.value = false
}
