/*
 * Drives the splash screen. It first tries the feeder load with a 25-second timeout. On a timeout
 * or an exception it falls back to a recursive MP3 fetch. If that also throws, it loads only the
 * favorites and shows a message. Status text goes into splashStatus the whole time, and the splash
 * is hidden only once at least 4 seconds have passed since the start.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

suspend fun loadSplashData(
    viewModel: MusicPlayerViewModel,
    splashStatus: MutableState<String>,
    showSplash: MutableState<Boolean>
) {
    splashStatus.value = StringManager.getString("loading_folders")
    val startTime = System.currentTimeMillis()
    var feederError: Exception? = null
    
    try {
        splashStatus.value = "Loading songs from server..."
        // withTimeoutOrNull gives null on timeout instead of throwing, and loadSongsFromFeeder
        // otherwise returns true, so null means the load timed out.
        val result = withTimeoutOrNull(25000L) { // 25 sekunder timeout
            loadSongsFromFeeder(viewModel)
        }
        
        if (result == null) {
            Log.e("MainActivity", "Loading timed out after 25 seconds, trying fallback")
            feederError = Exception("Loading timeout - switching to fallback method")
        } else {
            splashStatus.value = "Loading complete"
        }
    } catch (e: Exception) {
        // Exceptions from the feeder load also lead to the fallback below.
        feederError = e
    }
    
    if (feederError != null) {
        Log.e("MainActivity", "Fejl ved indlæsning via feeder API, prøver fallback metode", feederError)
        try {
            splashStatus.value = "Loading songs (fallback method)..."
            viewModel.fetchAllMp3sRecursive { _, _, _, found ->
                splashStatus.value = "Loading songs... ($found found)"
            }
            delay(100)
            viewModel.loadFavorites()
            splashStatus.value = "Loading complete (fallback method)"
        } catch (e2: Exception) {
            Log.e("MainActivity", "Fejl ved fallback indlæsning", e2)
            // Hvis begge metoder fejler, skift til offline mode
            viewModel.loadFavorites()
            splashStatus.value = "Loading complete (offline mode - favorites only)"
            viewModel.showMessage("Could not load songs from server. Only favorites available.")
        }
    }
    
    // Ensure minimum 4 seconds total splash screen time
    val elapsedTime = System.currentTimeMillis() - startTime
    // Example: a load taking 1500 ms waits 2500 ms more, while a load taking over 4000 ms hides
    // the splash at once.
    if (elapsedTime < 4000) {
        delay(4000 - elapsedTime)
    }
    showSplash.value = false
}
