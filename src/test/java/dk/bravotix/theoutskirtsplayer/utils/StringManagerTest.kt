/*
 * Switches StringManager between English and Danish on the same context, and checks that one key
 * gives each language's text and that currentLanguage follows each switch. getString takes no
 * language argument and reads whichever language was set last. So the Danish checks, including the
 * format and fallback cases, only hold after setLanguage("da").
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The language switch: the same keys give the English and the Danish texts of the resource apk. */
@RunWith(RobolectricTestRunner::class)
class StringManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun switchesBetweenEnglishAndDanishTexts() {
        StringManager.setLanguage(context, "en")
        val english = StringManager.getString("tab_favorites")
        assertEquals("Favorites", english)
        assertEquals("en", StringManager.currentLanguage)

        StringManager.setLanguage(context, "da")
        val danish = StringManager.getString("tab_favorites")
        assertEquals("Favoritter", danish)
        assertEquals("da", StringManager.currentLanguage)
        // format arguments pass through in the chosen language
        assertEquals("Sangen blev ikke fundet: Tone A", StringManager.getString("song_not_found", "Tone A"))
        // a key with no text falls back to the key itself
        assertEquals("no_such_key", StringManager.getString("no_such_key"))
    }
}
