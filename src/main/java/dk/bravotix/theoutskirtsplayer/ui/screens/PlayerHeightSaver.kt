/*
 * Suspend task that saves the player height ratio under KEY_PLAYER_HEIGHT; the value is fixed when
 * the task is built, so later changes are not picked up.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import dk.bravotix.theoutskirtsplayer.utils.KEY_PLAYER_HEIGHT
import dk.bravotix.theoutskirtsplayer.utils.saveFloatSetting
import kotlinx.coroutines.CoroutineScope

internal class PlayerHeightSaver(
    private val context: Context,
    private val newRatio: Float
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        saveFloatSetting(context, KEY_PLAYER_HEIGHT, newRatio)
    }
}
