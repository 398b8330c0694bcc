/*
 * Removes every entry from the given mutable preferences, leaving them empty.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.datastore.preferences.core.MutablePreferences

fun clearAppDataPreferences(preferences: MutablePreferences) {
    preferences.clear()
}
