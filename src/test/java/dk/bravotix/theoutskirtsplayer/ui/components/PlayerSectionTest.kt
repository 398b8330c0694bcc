package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import dk.bravotix.theoutskirtsplayer.Launcher
import dk.bravotix.theoutskirtsplayer.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The player card in MainActivity as a user uses it, against the stand-in library. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class PlayerSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stop() = Launcher.stop(scenario)

    private fun nodes(text: String) = compose.onAllNodes((hasText(text, substring = true) or hasContentDescription(text)) and !hasSetTextAction())

    private fun shown(text: String): SemanticsNodeInteractionCollection {
        repeat(300) { if (nodes(text).fetchSemanticsNodes().isNotEmpty()) return nodes(text); Launcher.idle(compose, 0.1) }
        throw AssertionError("not shown: $text")
    }

    private fun click(text: String, wait: Double = 1.0) {
        shown(text).onFirst().performClick()
        Launcher.idle(compose, wait)
    }

    private fun texts() = compose.onAllNodes(SemanticsMatcher("any text") { SemanticsProperties.Text in it.config })
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** The card's "m:ss / m:ss" readout. */
    private fun time() = texts().first { Regex("""\d+:\d\d / \d+:\d\d""").matches(it) }

    private fun playing() = Array(1) { false }.also { r -> scenario.onActivity { r[0] = it.musicService!!.isCurrentlyPlaying() } }[0]

    @Test
    fun cardPlaysPausesAndSkips() {
        scenario = Launcher.start()
        shown("Update available")
        click("Close")
        if (nodes("Favorites on the server").fetchSemanticsNodes().isNotEmpty()) click("Cancel")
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
