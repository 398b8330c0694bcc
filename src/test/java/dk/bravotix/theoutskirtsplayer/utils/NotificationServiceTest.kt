/*
 * Follows one reply through NotificationService. The author's device comments on a song, a second
 * id replies, and the author's notification list then shows the reply unread, then read, then
 * deleted. ANDROID_ID is set to the author's id before TelemetryManager is built; the replier is
 * only ever passed to the service as a plain id. Each step depends on the one before, since the
 * reply targets the comment id read back from getSongDetails.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.StandIn
import dk.bravotix.theoutskirtsplayer.ui.components.NotificationType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A reply reaches the comment's author as a notification, which the author can mark read and delete. */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun replyReachesAuthorWhoMarksItReadAndDeletesIt() = runBlocking {
        StandIn.ensureStarted()
        val url = "http://www.music.example/theoutskirtsmp3s/Telemetry/Replied.mp3"
        val author = "c3c3c3c3c3c3c3c3"
        val replier = "d4d4d4d4d4d4d4d4"
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, author)
        val telemetry = TelemetryManager(context)
        assertTrue(telemetry.commentOnSong("Replied.mp3", url, "Hvem spiller bas?"))
        // The reply needs the server's id for the comment, which only the song details return;
        // index 0 assumes this comment is the first one stored for that url.
        val commentId = telemetry.getSongDetails(url)!!.getJSONArray("comments").getJSONObject(0).getLong("comment_id")

        val service = NotificationService.getInstance(context)
        assertTrue(service.replyToComment(replier, commentId, "Det gør Ole"))
        // single() throws unless exactly one notification exists, so a missing or duplicated
        // notification for the reply fails here.
        val note = service.getNotifications(author).single()
        assertEquals(NotificationType.COMMENT_REPLY, note.type)
        // The notification carries the text of the comment that was replied to, not the reply
        // text.
        assertEquals("Hvem spiller bas?", note.originalComment)
        assertFalse(note.isRead)

        assertTrue(service.markAsRead(author, listOf(note.id)))
        assertTrue(service.getNotifications(author).single().isRead)
        // includeRead = false leaves read notifications out, so the now-read note gives an empty
        // list.
        assertTrue(service.getNotifications(author, includeRead = false).isEmpty())
        // only the recipient may delete it
        assertFalse(service.deleteNotification(replier, note.id))
        assertTrue(service.deleteNotification(author, note.id))
        assertTrue(service.getNotifications(author).isEmpty())
    }
}
