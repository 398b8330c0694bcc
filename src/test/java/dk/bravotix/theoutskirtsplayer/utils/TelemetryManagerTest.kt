/*
 * Two devices rate one song and one of them comments, then the song details are read back and
 * checked. device builds each TelemetryManager right after writing ANDROID_ID, so a and b keep
 * different ids even though the setting is overwritten between them. The rejected rating comes
 * before the details are read, so it must leave the average and the count unchanged.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Ratings and comments go to the stand-in's stats.php and come back in the song details. */
@RunWith(RobolectricTestRunner::class)
class TelemetryManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A TelemetryManager of its own device: the id is read once per instance from ANDROID_ID. */
    private fun device(id: String): TelemetryManager {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id)
        return TelemetryManager(context).also { assertEquals(id, it.getDeviceId()) }
    }

    @Test
    fun ratingsAndCommentComeBackInSongDetails() = runBlocking {
        StandIn.ensureStarted()
        val url = "http://www.music.example/theoutskirtsmp3s/Telemetry/Rated.mp3"
        val a = device("a1a1a1a1a1a1a1a1")
        val b = device("b2b2b2b2b2b2b2b2")
        assertTrue(a.rateSong("Rated.mp3", url, 3f))
        // b passes a folder as a fourth argument and a does not; both ratings still count toward
        // the same song, which is matched by its url.
        assertTrue(b.rateSong("Rated.mp3", url, 4.5f, "Telemetry"))
        assertTrue(a.commentOnSong("Rated.mp3", url, "Fin lyd & tekst", "Telemetry"))
        // the server rejects a rating outside (0, 5]: its "success":false is a false here
        assertFalse(a.rateSong("Rated.mp3", url, 6f))

        val details = b.getSongDetails(url)!!
        val song = details.getJSONObject("song")
        // Only the two accepted ratings count: (3 + 4.5) / 2 = 3.75 with rating_count 2, so the
        // rejected 6 is in neither figure.
        assertEquals(3.75, song.getDouble("average_rating"), 0.001)
        assertEquals(2, song.getInt("rating_count"))
        val comment = details.getJSONArray("comments").getJSONObject(0)
        assertEquals("Fin lyd & tekst", comment.getString("comment_text"))
        // The comment stays tied to a's device id even though b reads the details.
        assertEquals(a.getDeviceId(), comment.getString("device_id"))
    }
}
