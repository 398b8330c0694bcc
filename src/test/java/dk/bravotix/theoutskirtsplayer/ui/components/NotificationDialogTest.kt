package dk.bravotix.theoutskirtsplayer.ui.components

import android.app.Application
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import dk.bravotix.theoutskirtsplayer.StandIn
import dk.bravotix.theoutskirtsplayer.data.AppDatabase
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The server's side of the player in MainActivity: the notification inbox behind the card's bell and the
 * offer at start to restore the server's favourites. Other test classes share the stand-in and this
 * device id, so the tests look for their own items only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationDialogTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The TelemetryManager (and so the device id) the app's view model uses. */
    private val telemetry get() = TelemetryManager.getInstance(app)

    /** A call to the stand-in's stats.php as any device would make it: GET without a body, else POST of [body]. */
    private fun stats(query: String, body: JSONObject? = null): JSONObject {
        // With an error response code, inputStream throws, so a failed call fails the test. The
        // connection is disconnected either way.
        val c = URL("https://stats.example/mp3s/stats/stats.php?$query").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 10_000
        // Writing a body needs doOutput and switches the request to POST. Without a body it stays
        // the default GET.
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return try { JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
    }

    /** This device's notifications on the server. */
    private fun inbox(device: String) = stats("action=get_notifications&include_read=1&device_id=" + URLEncoder.encode(device, "UTF-8"))
        .getJSONArray("notifications").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The notification card that holds [message]. */
    private fun inCard(message: String) = hasParent(hasAnyChild(hasText(message, substring = true)))

    /**
     * This matches the whole text only, so a badge check for 3 is not met by a node reading 13 or
     * by a message that contains the digit.
     */
    private fun exactly(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * It makes up to 150 checks with an idle of 0.2 between them, then fails naming the condition.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(150) { if (check()) return; Launcher.idle(compose, 0.2) }
        throw AssertionError("never: $what")
    }

    @Test
    fun replyFromAnotherDeviceShowsInInboxWhichMarksItReadAndDeletes() {
        StandIn.ensureStarted()
        val me = telemetry.getDeviceId()
        val tag = System.nanoTime().toString(36)
        val url = "http://www.music.example/theoutskirtsmp3s/Rock/Live/Encore%20Live.mp3"
        val comment = "Who plays the bass? $tag"
        val reply = "Ole does, $tag"
        assertTrue(runBlocking { telemetry.commentOnSong("Encore Live.mp3", url, comment, "Rock") })
        val comments = stats("action=get_song_details&song_url=" + URLEncoder.encode(url, "UTF-8")).getJSONArray("comments")
        // single fails the test if the tagged comment is missing or appears twice.
        val commentId = (0 until comments.length()).map { comments.getJSONObject(it) }.single { it.getString("comment_text") == comment }.getLong("comment_id")
        // A different device id replies, so the server has a reply to this device's comment to
        // notify it of.
        val other = JSONObject().put("device_id", "f7f7f7f7f7f7f7f7").put("comment_id", commentId).put("reply_text", reply)
        assertTrue(stats("action=reply_to_comment", other).getBoolean("success"))
        // The expected badge is counted on the server before launch. It includes unread items that
        // earlier tests left behind.
        val unread = inbox(me).count { !it.getBoolean("is_read") }

        startApp()
        // the bell's badge counts this device's unread notifications, the reply among them
        until("badge $unread") { exactly("$unread") }
        click("Notifications")
        shown(reply)
        // The card holding the reply must also carry the reply heading, so the notification is of
        // the right kind.
        compose.onNode(hasText("New reply to your comment") and inCard(reply)).assertExists()

        compose.onNode(hasText("Mark as read") and inCard(reply)).performClick()
        until("marked read") { compose.onAllNodes(hasText("Mark as read") and inCard(reply)).fetchSemanticsNodes().isEmpty() }
        // Hiding the button is not enough; the server must also have recorded the item as read.
        assertTrue(inbox(me).single { reply in it.getString("message") }.getBoolean("is_read"))
        // When the reply was the only unread item, the badge may disappear rather than show 0. In
        // that case the check only needs 1 to be gone.
        until("badge ${unread - 1}") { if (unread > 1) exactly("${unread - 1}") else !exactly("1") }

        compose.onNode(hasContentDescription("Delete") and inCard(reply)).performClick()
        until("deleted") { nodes(reply).fetchSemanticsNodes().isEmpty() }
        // Deletion is also checked on the server, not only on screen.
        assertTrue(inbox(me).none { reply in it.getString("message") })
    }

    @Test
    fun serverFavouritesOfferedAtStartAreRestoredIntoFavoritesTab() {
        StandIn.ensureStarted()
        // the device has no favourites; the server holds two for it, as the app's own sync leaves them
        clearFavorites()
        runBlocking {
            assertTrue(telemetry.syncFavorites(listOf(
                "Rain & Thunder.mp3" to "http://www.music.example/theoutskirtsmp3s/Rain%20%26%20Thunder.mp3",
                "Blue Hour.mp3" to "http://www.music.example/theoutskirtsmp3s/Jazz/Blue%20Hour.mp3")))
        }

        try {
            // The launch first offers an update. Only after it is closed does the offer of the
            // server's favourites appear, with a count of 2.
            Launcher.start()
            shown("Update available")
            click("Close")
            shown("Favorites on the server (2)")
            click("Load from server", 2.0)
            // Loading must dismiss the offer before the Favorites tab is opened.
            assertTrue(nodes("Favorites on the server").fetchSemanticsNodes().isEmpty())
            click("Favorites")
            // the tab lists the two, in the server's order, and no other song
            val songs = listOf("Outskirts Intro", "Rain & Thunder", "Night Drive", "Encore Live", "Blue Hour")
            // Filtering the screen's texts against every known title ignores other labels. So the
            // equality checks both the order and that no other song is a favourite.
            assertEquals(listOf("Rain & Thunder", "Blue Hour"), texts().filter { it in songs })
        } finally {
            clearFavorites()  // the tests that follow share the database and the stand-in
        }
    }

    /** Empties the device's favourites here and on the server. */
    private fun clearFavorites() = runBlocking {
        // Deleting each local row and then syncing an empty list leaves both sides empty. The
        // sync's result is not checked.
        val dao = AppDatabase.getDatabase(app).favoriteSongDao()
        dao.getAllFavorites().first().forEach { dao.deleteFavorite(it) }
        telemetry.syncFavorites(emptyList())
    }
}
