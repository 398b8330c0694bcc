package dk.bravotix.theoutskirtsplayer.ui.components

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import dk.bravotix.theoutskirtsplayer.MainActivity
import dk.bravotix.theoutskirtsplayer.StandIn
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The settings menu's update, new-tracks and statistics jobs in MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest : AppTest() {
    /** Scrolls the settings pane to the button [text] (the whole text) and presses it. */
    private fun press(text: String, wait: Double = 1.0) {
        shown(text)
        Launcher.tap(compose, text)
        // Buttons that call the server pass a longer wait than the default 1.0.
        Launcher.idle(compose, wait)
    }

    /** Sets the switch on the row of the setting [title] (the settings outlive a test in the JVM's one DataStore). */
    private fun setSwitch(title: String, on: Boolean) {
        shown(title)
        // The switch's current state is read from its semantics before any change.
        val state = Launcher.switchOf(compose, title).fetchSemanticsNode().config[SemanticsProperties.ToggleableState]
        // It flips only when the current state differs, so asking for the state the switch already
        // has leaves it alone.
        if ((state == ToggleableState.On) != on) Launcher.flip(compose, title)
        Launcher.idle(compose, 1.0)
    }

    /** The value stands on the row of the label (in the statistics' cards). */
    private fun assertRow(label: String, value: String) {
        val top = shown(label).onFirst().fetchSemanticsNode().boundsInRoot.top
        // A value counts as being on the row only if its node's top edge, in root coordinates,
        // equals the label's top edge exactly.
        assertTrue(compose.onAllNodes(hasText(value, substring = true)).fetchSemanticsNodes().any { it.boundsInRoot.top == top })
    }

    @Test
    fun updateCheckOffersTheNewerBuildAndTheBuildListItsGroups() {
        startApp()
        click("Settings")
        press("Check for updates", 2.0)
        shown("New version available")
        assertTrue(texts().toString(), texts().any { it.contains("Latest build: 33") })
        click("Cancel")
        press("Select build", 2.0)
        val list = compose.onNode(hasScrollToNodeAction())
        // The groups and builds are scrolled to in order. performScrollToNode fails when no node
        // matches, so a missing heading or build fails the test.
        listOf("Stable builds", "Build 33", "Build 31", "Development builds", "Build 34", "Old builds", "Build 20").forEach {
            Launcher.withEffects { list.performScrollToNode(hasText(it)) }
        }
        click("Build 20")
        // Choosing an older build must enable the install button.
        nodes("Install build").onFirst().assertIsEnabled()
    }

    @Test
    fun checkNowNotifiesOfANewSongOnTheServer() {
        startApp()
        click("Settings")
        setSwitch("Experimental features", true)
        setSwitch("Notify on new tracks", true)  // the songs now on the server become the baseline
        Launcher.idle(compose, 2.0)
        // The copy is made only after the baseline is taken, so the check sees exactly one song
        // that is new. The finally deletes it so later tests find the library as before.
        val fresh = File(StandIn.library, "theoutskirtsmp3s/Fresh Track.mp3")
        try {
            File(StandIn.library, "theoutskirtsmp3s/Jazz/Blue Hour.mp3").copyTo(fresh)
            press("Check for new tracks now", 3.0)
        } finally {
            fresh.delete()
        }
        val notifications = Array(1) { emptyList<Notification>() }
        // The notification manager is reached through the activity on the main thread. Its shadow
        // lists everything posted so far.
        scenario.onActivity { notifications[0] = shadowOf(it.getSystemService(NotificationManager::class.java)).allNotifications }
        // single fails if the new-tracks notification is missing or was posted twice.
        val posted = notifications[0].single { it.extras.getString(Notification.EXTRA_TITLE) == "New tracks" }
        assertEquals("1 new song has been added", posted.extras.getString(Notification.EXTRA_TEXT))
        // The notification's tap intent must open MainActivity with the action that plays the new
        // tracks.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("PLAY_NEW_TRACKS", open.action)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Both switches are turned off again, since the settings carry over to later tests.
        setSwitch("Notify on new tracks", false)  // as the other tests expect them
        setSwitch("Experimental features", false)
    }

    @Test
    fun statisticsShowWhatTheServerCountedFromThePlays() {
        startApp()
        click("Night Drive", 3.0)
        click("Settings")
        press("App statistics", 2.0)
        // A TelemetryManager built on the application context fetches the server's counts, off the
        // main thread.
        val server = runBlocking(Dispatchers.IO) { TelemetryManager(ApplicationProvider.getApplicationContext()).getDeviceStats()!! }
        val plays = server.getJSONObject("stats").getString("total_plays")
        // The play started above makes at least one. Earlier tests' plays may raise the count, so
        // the screen is compared with the server's figure rather than a fixed number.
        assertTrue(plays.toInt() >= 1)
        assertRow("Total plays", plays)
        click("Active devices", 2.0)
        assertRow("Current song", "Night Drive")
    }
}
