/*
 * Loads telemetry for the selected stats tab into Compose state, writing only the holder that tab
 * uses; an index other than 0, 1 or 2 fetches nothing.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import org.json.JSONObject

suspend fun loadStats(
    telemetryManager: TelemetryManager,
    selectedTab: MutableIntState,
    deviceStats: MutableState<JSONObject?>,
    activeDevices: MutableState<JSONObject?>,
    topRatedSongs: MutableState<JSONObject?>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    try {
        when (selectedTab.intValue) {
            0 -> deviceStats.value = telemetryManager.getDeviceStats()
            1 -> activeDevices.value = telemetryManager.getActiveDevices()
            // Tab 2 asks for the top 20 rated songs.
            2 -> topRatedSongs.value = telemetryManager.getTopRatedSongs(20)
        }
    } catch (e: Exception) {
        // A failed fetch never reaches its assignment, so the holder keeps its earlier value.
        errorMessage.value = "Error loading data: ${e.message}"
    } finally {
        // Runs on success, failure or an unmatched tab, so the loading flag is cleared on every
        // path.
        isLoading.value = false
    }
}
