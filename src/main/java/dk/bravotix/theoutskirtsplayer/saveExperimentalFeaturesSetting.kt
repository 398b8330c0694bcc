/*
 * Suspending wrapper that stores the experimental-features flag through saveSetting under
 * KEY_EXPERIMENTAL_FEATURES, with the activity passed along.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.KEY_EXPERIMENTAL_FEATURES
import dk.bravotix.theoutskirtsplayer.utils.saveSetting

suspend fun saveExperimentalFeaturesSetting(activity: MainActivity, enabled: Boolean) {
    saveSetting(activity, KEY_EXPERIMENTAL_FEATURES, enabled)
}
