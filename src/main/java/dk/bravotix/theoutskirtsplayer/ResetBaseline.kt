/*
 * Clears the stored new-tracks baseline by saving an empty JSON array under
 * KEY_LAST_CHECKED_SONGS, then reports the outcome through a view model message.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.KEY_LAST_CHECKED_SONGS
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting

internal suspend fun resetBaseline(activity: MainActivity, viewModel: MusicPlayerViewModel) {
    try {
        saveStringSetting(activity.applicationContext, KEY_LAST_CHECKED_SONGS, "[]")
        viewModel.showMessage(StringManager.getString("baseline_reset"))
        android.util.Log.d("MainActivity", "New tracks baseline reset for testing")
    } catch (e: Exception) {
        android.util.Log.e("MainActivity", "Failed to reset baseline", e)
        // The failure text is a literal, while the success text is looked up through
        // StringManager.
        viewModel.showMessage("Failed to reset baseline")
    }
}
