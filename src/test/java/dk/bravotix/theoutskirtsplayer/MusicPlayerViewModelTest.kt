/*
 * Exercises MusicPlayerViewModel against StandIn's server and the app's Room database: loading,
 * sorting, favourites and their server copy, lyrics and waveforms. Before each test a fresh view
 * model loads songs through loadSongsFromFeeder, with sortedSongs kept collected. Suspending calls
 * go through call onto Dispatchers.Main, and until drives the main looper until a state holds, so
 * every wait is capped at 30 s of wall time.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.data.AppDatabase
import dk.bravotix.theoutskirtsplayer.ui.components.SortOrder
import dk.bravotix.theoutskirtsplayer.ui.components.syncFavoriteSongs
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The view model as the screens drive it, against the stand-in server (stubs/). */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val main = CoroutineScope(Dispatchers.Main)
    /**
     * Rebuilt for every test by start.
     */
    private lateinit var vm: MusicPlayerViewModel

    @Before
    fun start() {
        StandIn.ensureStarted()
        vm = MusicPlayerViewModel.Factory(app).create(MusicPlayerViewModel::class.java)
        // the song list keeps the sorted list subscribed, as the screen does
        main.launch { vm.sortedSongs.collect {} }
        // Waits for loading to end, so every test starts with the songs present.
        call { loadSongsFromFeeder(vm) }
    }

    @After
    fun stop() = main.cancel()

    /** Runs the main looper until [done] holds. */
    private fun until(what: String, done: () -> Boolean) {
        // Unlike the service test's loop, no started-service intents are handed on here.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Runs [block] on the main dispatcher, as a screen's coroutine does, and waits for its result. */
    private fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps an exception as the result, so getOrThrow rethrows it on the test
        // thread rather than losing it in the coroutine.
        main.launch { result = runCatching { block() } }
        // The launched coroutine only runs while until idles the looper.
        until("a call") { result != null }
        return result!!.getOrThrow()
    }

    /**
     * Names of all .mp3 files, in any case of extension, under the library folder; as a set, order
     * and same-named files in two folders don't count.
     */
    private fun library() = StandIn.library.resolve("theoutskirtsmp3s").walk()
        .filter { it.isFile && it.extension.equals("mp3", true) }.map { it.name }.toSet()

    /**
     * Favourite URLs as Room holds them, in the order its query returns.
     */
    private fun room() = call { AppDatabase.getDatabase(app).favoriteSongDao().getAllFavorites().first().map { it.url } }

    /**
     * Throws NoSuchElementException when no loaded song has that name.
     */
    private fun song(name: String) = vm.songs.value.first { it.name == name }

    @Test
    fun songsLoadFromTheFeederAndTheHtmlFallback() {
        assertEquals(library(), vm.songs.value.map { it.name }.toSet())
        assertFalse(vm.hasLoadingError.value)
        // the splash screen's fallback when the feeder fails: the HTML indexes, crawled
        vm.replaceSongs(emptyList())
        call { vm.fetchAllMp3sRecursive() }
        assertEquals(library(), vm.songs.value.map { it.name }.toSet())
        assertTrue(vm.songs.value.all { it.url.startsWith("http://www.music.example/musicmp3s/") })
        assertFalse(vm.hasLoadingError.value)
    }

    @Test
    fun sortingAndShuffleOrderTheList() {
        val songs = vm.songs.value.map { it.url }
        // Newest first by lastModified is the order before any setSortOrder call.
        until("newest first") { vm.sortedSongs.value == vm.songs.value.sortedByDescending { it.lastModified } }
        vm.setSortOrder(SortOrder.ALPHABETICAL)
        until("alphabetical") { vm.sortedSongs.value.map { it.name } == vm.songs.value.map { it.name }.sorted() }
        vm.setSortOrder(SortOrder.RANDOM)
        // A shuffled order can't be predicted, so only the set of URLs is checked.
        until("shuffled") { vm.sortedSongs.value.map { it.url }.sorted() == songs.sorted() }
        val trigger = vm.shuffleTrigger.value
        vm.shuffleRandomOrder()
        // Each shuffle request raises the trigger by exactly one.
        assertEquals(trigger + 1, vm.shuffleTrigger.value)
        until("shuffled again") { vm.sortedSongs.value.map { it.url }.sorted() == songs.sorted() }
    }

    @Test
    fun aFavouriteToggledReorderedAndRemovedPersistsAndSyncs() {
        // Deletes every stored favourite so the expected order starts from nothing.
        call { AppDatabase.getDatabase(app).favoriteSongDao().let { dao -> dao.getAllFavorites().first().forEach { dao.deleteFavorite(it) } } }
        // The first three loaded songs, in load order.
        val (a, b, c) = vm.songs.value
        for (s in listOf(a, b, c)) {
            vm.toggleFavorite(s)
            until("${s.name} a favourite") { vm.isFavorite(s) }
        }
        assertEquals(listOf(a.url, b.url, c.url), room())
        // each change is done when both the database and the view model's list hold it (the next one starts from that list)
        fun held(vararg songs: Song) = songs.map { it.url }.let { room() == it && vm.favorites.value.map { s -> s.url } == it }
        // Moving index 0 to 2 turns a, b, c into b, c, a.
        vm.moveFavoriteSong(0, 2)
        until("moved") { held(b, c, a) }
        vm.removeFavorite(c)
        until("removed") { held(b, a) }
        // Toggling a current favourite removes it.
        vm.toggleFavorite(b)
        until("toggled off") { held(a) }
        // the favourites list uploads what the view model holds
        val telemetry = TelemetryManager(app)
        // Only a remains, so the server must hold just its name and URL pair.
        call { syncFavoriteSongs(vm.favorites.value, telemetry) }
        assertEquals(listOf(a.name to a.url), call { telemetry.getServerFavorites() })
        vm.clearServerFavorites()
        // call inside until nests a second looper loop; each poll fetches the server list afresh.
        until("server copy cleared") { call { telemetry.getServerFavorites() } == emptyList<Pair<String, String>>() }
    }

    @Test
    fun serverFavouritesAreOfferedAndRestored() {
        call { AppDatabase.getDatabase(app).favoriteSongDao().let { dao -> dao.getAllFavorites().first().forEach { dao.deleteFavorite(it) } } }
        val (a, b) = vm.songs.value
        // The server holds b before a, so the restored order must follow the server rather than
        // the load order.
        call { TelemetryManager(app).syncFavorites(listOf(b.name to b.url, a.name to a.url)) }
        vm.checkForServerFavorites()
        until("offered") { vm.showServerFavoritesDialog.value }
        assertEquals(2, vm.serverFavoritesCount.value)
        vm.loadFavoritesFromServer()
        // Closed right after the load request; the wait below shows that the restore still
        // completes.
        vm.closeServerFavoritesDialog()
        until("restored") { room() == listOf(b.url, a.url) && vm.favorites.value.map { it.url } == listOf(b.url, a.url) }
        assertEquals(listOf(b.name, a.name), vm.favorites.value.map { it.name })
    }

    @Test
    fun lyricsLoadForASongThatHasThem() {
        val song = song("Night Drive.mp3")
        // The suspending form returns a Boolean, which must be true here.
        assertTrue(call { vm.setCurrentSong(song) })
        until("lyrics") { vm.hasLyrics.value && !vm.isLoadingLyrics.value }
        assertEquals(song.url, vm.currentSong.value?.url)
        assertEquals(3, vm.currentLyrics.value!!.lines.size)
        // At 2 500 ms this line is current; at 2 100 ms none is, so the line starts somewhere in
        // between.
        vm.updateCurrentLyric(2_500)
        assertEquals("Night drive, the road hums along", vm.currentLyric.value)
        vm.updateCurrentLyric(2_100)
        assertEquals(null, vm.currentLyric.value)
    }

    @Test
    fun theWaveformComesFromTheServerInTheDefaultMode() {
        val song = song("Rain & Thunder.mp3")
        call { vm.setCurrentSong(song) }
        until("waveform") { vm.waveformData.value?.samples?.isNotEmpty() == true && !vm.isGeneratingWaveform.value }
        // Fetches the same waveform straight from the server and compares it sample by sample as
        // floats, so the view model must pass the server's samples on unchanged.
        val server = JSONObject(URL("http://www.music-site.example/mp3archive/stats/feeder.php?action=get_waveform&song_url=" +
            URLEncoder.encode(song.url, "UTF-8")).readText()).getJSONObject("waveform").getJSONArray("samples")
        assertEquals((0 until server.length()).map { server.getDouble(it).toFloat() }, vm.waveformData.value!!.samples)
        // The default mode asks the server first, with a fallback.
        assertEquals(WaveformGenerationMode.SERVER_WITH_FALLBACK, vm.waveformGenerationMode.value)
    }
}
