/*
 * Clears every entry in the given preferences, the same call clearAppDataPreferences makes.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.datastore.preferences.core.MutablePreferences

fun clearAppDataWithFavoritesOptionPreferences(preferences: MutablePreferences) {
    preferences.clear()
}
