/*
 * Walks MusicPlayerService through play, next, autoplay, a failed song, stop and close as the view
 * model and notification drive it, with a real ExoPlayer decoding StandIn's MP3s. The service is
 * created but never bound. until takes its started-service intents, including those the view model
 * sends, from Robolectric's queue and passes them to onStartCommand with rising start ids. The
 * coroutines run on Dispatchers.Main, backed by the paused main looper, so they only advance while
 * until idles it.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** MusicPlayerService fed the intents the view model and the notification send, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val main = CoroutineScope(Dispatchers.Main)
    /**
     * Lazy, so the service is created on first access rather than at construction.
     */
    private val controller by lazy { Robolectric.buildService(MusicPlayerService::class.java).create() }
    private val service get() = controller.get()
    /**
     * Raised before every onStartCommand so each intent gets a fresh id.
     */
    private var startId = 0

    /** Runs the looper (and real time for ExoPlayer's threads), handing started-service intents to the service, until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        // A 30 s wall-clock limit per wait; a timeout names the awaited state in its message.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Intents the view model started reach the service here, in queue order, before the
            // looper runs.
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, ++startId) }
            // 50 ms of looper time plus 10 ms real sleep per round, so both posted work and player
            // threads move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Builds an explicit intent with the service's action prefix and the given action name.
     */
    private fun send(action: String) =
        service.onStartCommand(Intent(app, MusicPlayerService::class.java).setAction("dk.bravotix.theoutskirtsplayer.action.$action"), 0, ++startId)

    @Test
    fun playsNextAutoplaysStopsAndCloses() {
        StandIn.ensureStarted()
        Mp3Decoder.register()
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val vm = MusicPlayerViewModel.Factory(app).create(MusicPlayerViewModel::class.java)
        // Keeps sortedSongs collected so that its value updates.
        main.launch { vm.sortedSongs.collect {} }
        var loaded = false
        main.launch { loadSongsFromFeeder(vm); loaded = true }
        // At least three songs, as the steps below use indexes 0 to 2.
        until("songs") { loaded && vm.sortedSongs.value.size >= 3 }
        val songs = vm.sortedSongs.value
        // as MainActivity does: the view model to the service, then the sorted list as its queue
        service.setViewModel(vm)
        service.setActiveSongList(songs)
        // Both sides must report autoplay on before step 3 relies on it.
        until("autoplay setting") { vm.isAutoPlayEnabled.value && service.isAutoPlayEnabled }

        // (1) the view model's PLAY intent for the first song
        vm.setCurrentSong(songs[0] as Song?)  // the screens' non-suspending call
        until("playing ${songs[0].name}") { service.isCurrentlyPlaying() && service.currentSongUrl == songs[0].url }
        val from = service.currentPosition
        // Over half a second of position shows that frames are decoded, not only that the player
        // reports playing.
        until("position moves") { service.currentPosition > from + 500 }
        assertEquals(songs[0], vm.currentSong.value)
        assertEquals(true, vm.isPlaying.value)

        // (2) NEXT from the notification: the next song in sortedSongs order
        send("NEXT")
        until("next song") { service.currentSongUrl == songs[1].url && service.isCurrentlyPlaying() }
        // The service switches first; the view model catching up is awaited separately.
        until("view model follows") { vm.currentSong.value?.url == songs[1].url }

        // (3) autoplay: the end of the song starts the one after it
        until("autoplay to ${songs[2].name}") { service.currentSongUrl == songs[2].url && service.isCurrentlyPlaying() }
        until("view model follows autoplay") { vm.currentSong.value?.url == songs[2].url && vm.isPlaying.value }

        // (3b) a song the server no longer has fails to play: a second later autoplay starts the one after it
        // (once the view model's own PLAY for the song it follows has arrived)
        val settled = System.currentTimeMillis() + 1000
        // Only lets one second pass with the looper running, so late intents from the view model
        // are handled before the queue changes.
        until("the view model's PLAY") { System.currentTimeMillis() > settled }
        // A URL in songs[0]'s folder naming a file that does not exist.
        val gone = Song("Gone.mp3", songs[0].url.substringBeforeLast('/') + "/Gone.mp3")
        // The missing song goes first, so the song after it in the queue is songs[0].
        service.setActiveSongList(listOf(gone) + songs)
        service.onStartCommand(Intent(app, MusicPlayerService::class.java).setAction("dk.bravotix.theoutskirtsplayer.action.PLAY")
            .putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_URL", gone.url)
            .putExtra("dk.bravotix.theoutskirtsplayer.extra.SONG_TITLE", gone.name), 0, ++startId)
        // Reaching songs[0] shows that autoplay moved past the failure instead of stopping.
        until("${songs[0].name} after the failed song") { service.currentSongUrl == songs[0].url && service.isCurrentlyPlaying() }

        // (4) STOP, then CLOSE_APP
        send("STOP")
        until("stopped") { !service.isCurrentlyPlaying() }
        assertFalse(vm.isPlaying.value)
        send("CLOSE_APP")
        // Robolectric records the activity start instead of launching, so the intent can be read
        // back here.
        val closing = shadowOf(app).nextStartedActivity
        assertEquals("CLOSE_APP", closing?.action)
        assertEquals(MainActivity::class.java.name, closing?.component?.className)

        // Cancels the collectors before the service is destroyed.
        main.cancel()
        controller.destroy()
    }
}
