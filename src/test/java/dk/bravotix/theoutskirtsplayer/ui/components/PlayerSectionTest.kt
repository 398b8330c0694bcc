package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The player card in MainActivity as a user uses it, against the stand-in library. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class PlayerSectionTest : AppTest() {
    /** The card's "m:ss / m:ss" readout. */
    private fun time() = texts().first { Regex("""\d+:\d\d / \d+:\d\d""").matches(it) }

    private fun playing() = Array(1) { false }.also { r -> scenario.onActivity { r[0] = it.musicService!!.isCurrentlyPlaying() } }[0]

    @Test
    fun cardPlaysPausesAndSkips() {
        startApp()
        shown("Night Drive")
        click("Night Drive", 0.5)
        assertTrue(nodes("Night Drive").fetchSemanticsNodes().size >= 2)
        // the card's readout takes the song's length (7 s) from the playing service
        Launcher.idle(compose, 1.5)
        assertTrue(time(), time().endsWith("/ 0:07"))
        click("Pause", 0.5)
        assertTrue(!playing())
        shown("Play")
        click("Play", 0.5)
        assertTrue(playing())
        click("Next song", 1.0)
        assertTrue(nodes("Blue Hour").fetchSemanticsNodes().size >= 2)  // Night Drive is last; the list wraps
        assertTrue(playing())
    }
}
