/*
 * Gives MainActivity tests a shared compose rule, an app start and stop, and finders that match
 * visible text or content descriptions. shown polls until a text appears and click builds on it.
 * startApp calls Launcher.start and then closeOffers, which expects the update dialog before
 * anything else.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Rule

/**
 * What the tests of MainActivity share: the app started as the README's launcher starts it (against the
 * stand-in), and finders that look for what a user sees. Subclasses carry Robolectric's annotations.
 */
abstract class AppTest {
    @get:Rule val compose = Launcher.composeRule()
    protected val scenario get() = Launcher.scenario

    @After fun stopApp() = Launcher.stop()

    /**
     * Matches a substring of shown text or a content description, skipping editable fields so that
     * text typed into a field is not found.
     */
    protected fun nodes(text: String) = compose.onAllNodes((hasText(text, substring = true) or hasContentDescription(text)) and !hasSetTextAction())

    /** Waits (up to 30 s) until [text] is shown. */
    protected fun shown(text: String): SemanticsNodeInteractionCollection {
        // 300 tries with 0.1 between them make up the 30 s; on success the nodes are fetched
        // again, so the caller gets a fresh collection.
        repeat(300) { if (nodes(text).fetchSemanticsNodes().isNotEmpty()) return nodes(text); Launcher.idle(compose, 0.1) }
        throw AssertionError("not shown: $text")
    }

    protected fun click(text: String, wait: Double = 1.0) {
        shown(text).onFirst().performClick()
        Launcher.idle(compose, wait)
    }

    /** Every text on the screen. */
    protected fun texts() = compose.onAllNodes(SemanticsMatcher("any text") { SemanticsProperties.Text in it.config })
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Starts the app and closes what the start offers. */
    protected fun startApp() {
        Launcher.start()
        closeOffers()
    }

    /** Closes what a start offers: the update (build 33 on the stand-in) and favourites an earlier run left. */
    protected fun closeOffers() {
        shown("Update available")
        click("Close")
        // The favourites prompt may not appear, so it is only cancelled when it is present.
        if (nodes("Favorites on the server").fetchSemanticsNodes().isNotEmpty()) click("Cancel")
    }
}
