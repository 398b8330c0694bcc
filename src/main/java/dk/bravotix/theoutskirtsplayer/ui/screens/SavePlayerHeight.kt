/*
 * Persists the player height ratio under its settings key, using the state's value at the moment
 * of the call.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.KEY_PLAYER_HEIGHT
import dk.bravotix.theoutskirtsplayer.utils.saveFloatSetting

suspend fun savePlayerHeight(context: Context, playerHeightRatio: MutableState<Float>) {
    saveFloatSetting(context, KEY_PLAYER_HEIGHT, playerHeightRatio.value)
}
