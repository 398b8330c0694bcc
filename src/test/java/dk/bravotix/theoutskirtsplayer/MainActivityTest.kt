package dk.bravotix.theoutskirtsplayer

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity as a user uses it, against the stand-in library. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stop() = Launcher.stop(scenario)

    private fun nodes(text: String) = compose.onAllNodes((hasText(text, substring = true) or hasContentDescription(text)) and !hasSetTextAction())

    /** Waits (up to 30 s) until [text] is shown. */
    private fun shown(text: String): SemanticsNodeInteractionCollection {
        repeat(300) { if (nodes(text).fetchSemanticsNodes().isNotEmpty()) return nodes(text); Launcher.idle(compose, 0.1) }
        throw AssertionError("not shown: $text")
    }

    private fun click(text: String) {
        shown(text).onFirst().performClick()
        Launcher.idle(compose, 1.0)
    }

    private fun startApp() {
        scenario = Launcher.start()
        shown("Update available")  // the automatic check finds build 33 on the stand-in
        click("Close")
        // favourites an earlier run left on the stand-in are offered back
        if (nodes("Favorites on the server").fetchSemanticsNodes().isNotEmpty()) click("Cancel")
    }

    @Test
    fun songsPlayAndBecomeFavorites() {
        startApp()
        shown("Blue Hour")
        shown("Night Drive")
        click("Night Drive")
        Launcher.idle(compose, 2.0)
        compose.onAllNodesWithText("Night Drive").fetchSemanticsNodes().let { assertTrue(it.size >= 2) }
        scenario.onActivity { assertTrue(it.musicService!!.isCurrentlyPlaying()) }
        compose.onNode(hasContentDescription("Add to favorites") and hasAnyAncestor(hasText("Blue Hour", substring = true))).performClick()
        click("Favorites")
        shown("Blue Hour")
        shown("Remove from favorites")
    }

    @Test
    fun foldersAndSearch() {
        startApp()
        click("Folders")
        click("Jazz")
        shown("Blue Hour")
        assertTrue(nodes("Night Drive").fetchSemanticsNodes().isEmpty())
        click("Folders")
        click("Søg")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Thund")
        nodes("Søg").onLast().performClick()
        Launcher.idle(compose, 2.0)
        click("Songs")
        shown("Rain & Thunder")
        shown("Search results")
    }
}
