/*
 * Checks that ActivityTracker's timer fires right after initialize, and that setPlayingStatus then
 * shows up on the server as a playing device. ANDROID_ID is fixed before TelemetryManager is
 * built, so the id the tracker reports matches the one searched for in getActiveDevices. Because
 * the status arrives asynchronously, it is polled up to 50 times, 100 ms apart, about five seconds
 * in all.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.StandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tracker's timer ticks at once (status plus the unread check) and a status change goes out at once. */
@RunWith(RobolectricTestRunner::class)
class ActivityTrackerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun ticksChecksNotificationsAndReportsPlaying() = runBlocking {
        StandIn.ensureStarted()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "e5e5e5e5e5e5e5e5")
        val telemetry = TelemetryManager(context)
        val tracker = ActivityTracker(telemetry)
        val ticked = CountDownLatch(1)
        // The callback must be set before initialize, because an immediate first tick would
        // otherwise run before anything counts the latch down.
        tracker.checkUnreadNotificationsCallback = { ticked.countDown() }
        tracker.initialize()
        // await gives false after 10 seconds without a tick, and assertTrue turns that into a
        // failure.
        assertTrue(ticked.await(10, TimeUnit.SECONDS))

        tracker.setPlayingStatus(
            songName = "Tracked.mp3",
            songUrl = "http://www.music.example/theoutskirtsmp3s/Tracked.mp3",
            positionSeconds = 30,
            durationSeconds = 120
        )
        var mine: org.json.JSONObject? = null
        for (i in 1..50) {
            val devices = telemetry.getActiveDevices()!!.getJSONArray("devices")
            mine = (0 until devices.length()).map { devices.getJSONObject(it) }
                .firstOrNull { it.getString("device_id") == telemetry.getDeviceId() && it.getString("activity_type") == "playing" }
            if (mine != null) break
            Thread.sleep(100)
        }
        // If all 50 tries miss, mine stays null and the !! below fails the test with a
        // NullPointerException.
        tracker.destroy()
        assertEquals("Tracked.mp3", mine!!.getString("current_song_name"))
        // 30 of 120 seconds is 30 / 120 × 100 = 25.0 percent, compared with a 0.01 tolerance
        // because it comes back as a double.
        assertEquals(25.0, mine.getDouble("completion_percentage"), 0.01)
    }
}
