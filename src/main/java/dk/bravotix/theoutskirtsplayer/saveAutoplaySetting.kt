/*
 * Suspending wrapper that stores the autoplay flag through saveSetting under KEY_AUTOPLAY, with
 * the activity passed along.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTOPLAY
import dk.bravotix.theoutskirtsplayer.utils.saveSetting

suspend fun saveAutoplaySetting(activity: MainActivity, enabled: Boolean) {
    saveSetting(activity, KEY_AUTOPLAY, enabled)
}
