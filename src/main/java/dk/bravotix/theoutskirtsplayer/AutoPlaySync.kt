/*
 * Pushes the current auto-play flag once into the music service.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState

class AutoPlaySync(
    private val activity: MainActivity,
    private val autoPlayState: MutableState<Boolean>
) {
    suspend fun run() {
        // This does nothing while musicService is null.
        activity.musicService?.setAutoPlayEnabled(autoPlayState.value)
    }
}
