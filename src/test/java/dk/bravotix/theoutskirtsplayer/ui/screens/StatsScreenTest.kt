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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three tabs show what the stats server computed from the plays, ratings and activity it received. */
@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = createComposeRule()

    private fun <T> background(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return runBlocking { job.await() }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The value stands on the label's row. */
    private fun assertRow(label: String, value: String) {
        val top = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
        assertTrue(compose.onAllNodes(hasText(value)).fetchSemanticsNodes().any { it.boundsInRoot.top == top })
    }

    @Test
    fun tabsShowTheServersFigures() {
        StandIn.ensureStarted()
        StringManager.setLanguage(context, "en")
        val tm = TelemetryManager(context)
        val url = "http://www.music.example/theoutskirtsmp3s/Jazz/Blue%20Hour.mp3"
        val stats = background {
            tm.registerDevice()
            tm.recordPlayEvent("Blue Hour.mp3", url, "play_start")
            tm.recordPlayEvent("Blue Hour.mp3", url, "play_stop", playDurationSeconds = 75)
            tm.rateSong("Blue Hour.mp3", url, 5f)
            tm.updateActivity("playing", "Blue Hour.mp3", url)
            tm.getDeviceStats()!!.getJSONObject("stats")
        }
        compose.setContent { StatsScreen(onBack = {}) }
        waitForText("Total plays")
        assertRow("Total plays", stats.getString("total_plays"))
        assertRow("Unique songs played", stats.getString("unique_songs_played"))

        compose.onNodeWithText("Active devices").performClick()
        waitForText("playing")
        compose.onNodeWithText("Top-rated songs").performClick()
        waitForText("Blue Hour.mp3")
    }
}
