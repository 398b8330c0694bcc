/*
 * Checks that the service's stop and completion helpers send play events that the stats endpoint
 * sums per song. The service is built without onCreate and given a TelemetryManager directly. Its
 * fields for the finished song are set by hand before each helper, and getSongStats reads the
 * totals back.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The service's play-event helpers reach stats.php with the song, the position's completion and the seconds heard. */
@RunWith(RobolectricTestRunner::class)
class RecordPlayEventTest {
    @Test
    fun stopAndCompleteArriveWithSongCompletionAndPlayTime() = runBlocking {
        StandIn.ensureStarted()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // get() without create(), so onCreate never runs; only fields and helpers are used.
        val service = Robolectric.buildService(MusicPlayerService::class.java).get()
        service.telemetryManager = TelemetryManager(context)
        val url = "http://www.music.example/theoutskirtsmp3s/Telemetry/Played.mp3"
        // the previous song stopped at 90 s of 180 s after 61.5 s of listening
        service.previousSongPosition = 90_000
        service.previousSongDuration = 180_000
        service.previousSessionPlayTime = 61_500
        service.recordPlayStopEventForPreviousSong("Played.mp3", url)
        // then it played to its end, 30 s heard since the last event
        service.currentDuration = 180_000
        recordPlayComplete("Played.mp3", service, 30_000, url)

        val songs = service.telemetryManager.getSongStats(1000)!!.getJSONArray("songs")
        // single fails when the song is missing from the stats or listed twice.
        val song = (0 until songs.length()).map { songs.getJSONObject(it) }.single { it.getString("song_url") == url }
        assertEquals("Played.mp3", song.getString("song_name"))
        assertEquals(75.0, song.getDouble("average_completion"), 0.01) // 50 % at 90 s, then 100 %
        // The 61.5 s of listening counts as 61 whole seconds.
        assertEquals(91, song.getInt("total_play_time_seconds")) // 61 + 30, not the track's 180
        assertEquals(1, song.getInt("complete_plays"))
    }
}
