/*
 * Saves the new-tracks notification setting and, only when it changes from off to on, records the
 * songs currently offered as a baseline. The latest songs are fetched for this device's id and
 * stored as a JSON array of name, url and lastModified under KEY_LAST_CHECKED_SONGS. They are then
 * handed to the view model on the main thread. A failed fetch or any thrown exception is logged
 * and shows a failure message instead.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.KEY_LAST_CHECKED_SONGS
import dk.bravotix.theoutskirtsplayer.utils.KEY_NOTIFY_NEW_TRACKS
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.saveSetting
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initNewTracksBaseline(
    activity: MainActivity,
    enabled: Boolean,
    wasEnabled: Boolean,
    viewModel: MusicPlayerViewModel
) {
    saveSetting(activity, KEY_NOTIFY_NEW_TRACKS, enabled)
    // Disabling the setting, or saving it again while already enabled, leaves any existing stored
    // baseline untouched.
    if (!enabled || wasEnabled) return

    android.util.Log.d("MainActivity", "Enabling notifications - setting baseline with current songs")
    try {
        val telemetryManager = TelemetryManager(activity.applicationContext)
        val deviceId = telemetryManager.getDeviceId()
        val repository = FeederRepository()
        val result = repository.getLatestSongs(deviceId)
        result.onSuccess { songs ->
            val jsonArray = org.json.JSONArray()
            songs.forEach { song ->
                val jsonObject = org.json.JSONObject().apply {
                    put("name", song.name)
                    put("url", song.url)
                    put("lastModified", song.lastModified)
                }
                jsonArray.put(jsonObject)
            }
            // The new array replaces the whole stored value, so three fetched songs leave exactly
            // three entries.
            saveStringSetting(activity.applicationContext, KEY_LAST_CHECKED_SONGS, jsonArray.toString())
            android.util.Log.d("MainActivity", "Baseline initialized with ${songs.size} current songs - these won't trigger notifications")
            // Only the view-model calls are moved to the main dispatcher. The fetch and save run
            // on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                viewModel.initializeBaselineSongs(songs)
            }
        }.onFailure { exception ->
            android.util.Log.e("MainActivity", "Failed to initialize baseline", exception)
            withContext(Dispatchers.Main) {
                showBaselineFailedMessage(viewModel)
            }
        }
    } catch (e: Exception) {
        // This catches exceptions thrown outside the Result, for example from the device id
        // lookup, and shows the same failure message as onFailure.
        android.util.Log.e("MainActivity", "Failed to initialize new tracks baseline", e)
        withContext(Dispatchers.Main) {
            showBaselineFailedMessage(viewModel)
        }
    }
}
