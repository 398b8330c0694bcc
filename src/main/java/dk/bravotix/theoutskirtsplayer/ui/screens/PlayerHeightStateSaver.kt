/*
 * Suspend task that saves the player height ratio under KEY_PLAYER_HEIGHT.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.KEY_PLAYER_HEIGHT
import dk.bravotix.theoutskirtsplayer.utils.saveFloatSetting
import kotlinx.coroutines.CoroutineScope

internal class PlayerHeightStateSaver(
    private val context: Context,
    private val playerHeightRatio: MutableState<Float>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The state is read when the task runs, not when it is built, so the latest value at that
        // moment is what gets saved.
        saveFloatSetting(context, KEY_PLAYER_HEIGHT, playerHeightRatio.value)
    }
}
