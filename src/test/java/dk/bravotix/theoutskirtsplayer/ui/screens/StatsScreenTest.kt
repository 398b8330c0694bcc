/*
 * Seeds one rating through TelemetryManager, then renders StatsScreen and waits until the
 * top-rated tab lists that song. The registration and rating run in background, so the main looper
 * keeps turning while the IO coroutine works. The screen is composed only after that, so its first
 * load can already see the rating.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.StandIn
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The top-rated tab shows the songs the stats server received ratings for (SettingsJobsTest checks the other tabs from the menu). */
@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = createComposeRule()

    private fun <T> background(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // The main looper is idled until the IO job completes, and await then rethrows any failure
        // from the block.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return runBlocking { job.await() }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun topRatedTabShowsTheRatedSong() {
        StandIn.ensureStarted()
        StringManager.setLanguage(context, "en")
        val tm = TelemetryManager(context)
        val url = "http://www.music.example/theoutskirtsmp3s/Jazz/Blue%20Hour.mp3"
        background {
            // The device is registered before it rates, and the rating's result is not asserted;
            // the final wait is what fails if the rating was not stored.
            tm.registerDevice()
            tm.rateSong("Blue Hour.mp3", url, 5f)
        }
        compose.setContent { StatsScreen(onBack = {}) }
        // The first tab has to finish loading before the tab switch is clicked.
        waitForText("Total plays")
        compose.onNodeWithText("Top-rated songs").performClick()
        // The text searched for is the song name given to rateSong, not its url.
        waitForText("Blue Hour.mp3")
    }
}
