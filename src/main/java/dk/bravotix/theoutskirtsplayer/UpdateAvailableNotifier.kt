/*
 * Tells the view model that a newer build and its url exist, then logs it.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

class UpdateAvailableNotifier(
    private val activity: MainActivity,
    private val build: Int,
    private val url: String
) {
    suspend fun run(): Int? {
        // This returns null without notifying when the activity has no view model.
        val model = activity.musicPlayerViewModel ?: return null
        model.setAutoUpdateAvailable(build, url)
        // The result is the value returned by Log.d.
        return Log.d("MainActivity", "Automatisk opdateringscheck: Ny version fundet (Build $build)")
    }
}
