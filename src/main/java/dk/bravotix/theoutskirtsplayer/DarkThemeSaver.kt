/*
 * Stores one dark-theme choice, fixed at construction, under KEY_DARKTHEME with saveSetting.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.KEY_DARKTHEME
import dk.bravotix.theoutskirtsplayer.utils.saveSetting

class DarkThemeSaver(
    private val activity: MainActivity,
    private val isDark: Boolean
) {
    suspend fun run() {
        saveSetting(activity, KEY_DARKTHEME, isDark)
    }
}
