/*
 * Suspend task that clears the seeking flag after a 100 ms delay; if cancelled during the delay,
 * the flag stays true.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SeekingResetTask(
    private val isSeeking: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        delay(100)
        isSeeking.value = false
    }
}
