/*
 * Suspending wrapper that stores the automatic update-check flag through saveSetting under
 * KEY_AUTO_UPDATE_CHECK, with the activity passed along.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTO_UPDATE_CHECK
import dk.bravotix.theoutskirtsplayer.utils.saveSetting

suspend fun saveAutoUpdateCheckSetting(activity: MainActivity, enabled: Boolean) {
    saveSetting(activity, KEY_AUTO_UPDATE_CHECK, enabled)
}
