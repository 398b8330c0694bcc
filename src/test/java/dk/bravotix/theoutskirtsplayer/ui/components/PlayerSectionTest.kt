package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The player card in MainActivity as a user uses it, against the stand-in library. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerSectionTest : AppTest() {
    /** The card's "m:ss / m:ss" readout. */
    private fun time() = texts().first { Regex("""\d+:\d\d / \d+:\d\d""").matches(it) }

    private fun position() = Array(1) { 0L }.also { r -> scenario.onActivity { r[0] = it.musicService!!.player!!.currentPosition } }[0]

    private fun playing() = Array(1) { false }.also { r -> scenario.onActivity { r[0] = it.musicService!!.isCurrentlyPlaying() } }[0]

    @Test
    fun cardPlaysPausesAndSkips() {
        startApp()
        shown("Night Drive")
        click("Night Drive", 0.5)
        // The title shows in the list and again on the card once the song is current, so two or
        // more nodes show that it was picked.
        assertTrue(nodes("Night Drive").fetchSemanticsNodes().size >= 2)
        // the card's readout takes the song's length (7 s) from the playing service
        Launcher.idle(compose, 1.5)
        assertTrue(time(), time().endsWith("/ 0:07"))
        // the position moves on, and the readout (updated each second) follows it
        repeat(150) { if (position() < 1200) Launcher.idle(compose, 0.1) }
        Launcher.idle(compose, 1.2)
        assertTrue(time(), time() != "0:00 / 0:07")
        click("Pause", 0.5)
        assertTrue(!playing())
        shown("Play")
        click("Play", 0.5)
        assertTrue(playing())
        // The longer idle lets the next song start before the playing check.
        click("Next song", 1.0)
        assertTrue(nodes("Blue Hour").fetchSemanticsNodes().size >= 2)  // Night Drive is last; the list wraps
        assertTrue(playing())
    }

    @Test
    fun waveformTapSeeksAndLyricsFollow() {
        startApp()
        click("Night Drive", 2.0)
        val pause = nodes("Pause").onFirst().fetchSemanticsNode().boundsInRoot
        click("Pause")  // so the position stays where the tap puts it
        // the scrubber spans the card above the transport row: a tap in its middle seeks to half the song
        compose.onRoot().performTouchInput { this.click(Offset(pause.center.x, pause.top - 30.dp.toPx())) }
        Launcher.idle(compose, 1.0)
        assertTrue("${position()}", position() in 3000..4000)
        // Night Drive.srt: line 2 spans 2.2-4.2 s and is the one in bold
        click("Show lyrics")
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the line's layout. Its style carries
        // the weight the line is drawn in, since 3.5 s lies within that line's span.
        shown("the road hums along").onFirst().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(FontWeight.Bold, layouts[0].layoutInput.style.fontWeight)
        // The lines around the current one are shown too.
        shown("Lights of the outskirts")
    }

    @Test
    fun visualizerTypeChosenInTheMenuIsDrawn() {
        startApp()
        click("Night Drive")
        click("Settings")
        click("Visualizer")
        // the menu's narrow sheet leaves its switch no width to tap: its click action turns it on; the type rows lie below
        compose.onNode(isToggleable() and hasAnySibling(hasText("Aktiver Visualiseringer"))).performSemanticsAction(SemanticsActions.OnClick)
        Launcher.idle(compose, 1.0)
        nodes("Ild Effekt").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        Launcher.idle(compose, 1.0)
        click("Back")
        // the card's visualizer canvas is named after the type it draws
        assertEquals(1, compose.onAllNodes(hasContentDescription("Fire Effect", substring = true)).fetchSemanticsNodes().size)
    }
}
