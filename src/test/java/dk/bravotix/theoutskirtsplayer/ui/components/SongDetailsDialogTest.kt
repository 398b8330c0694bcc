package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * A song's details, opened from its row's feedback icon in MainActivity, with the rating and comment
 * dialogs and the device's own comment, against the stand-in. Each test takes its own song, as the
 * stand-in keeps what earlier tests of the JVM sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SongDetailsDialogTest : AppTest() {
    private fun openDetails(song: String) {
        shown(song)
        // The icon is matched by its description together with an ancestor holding the title, so
        // only this song's row is clicked.
        compose.onNode(hasContentDescription("Song feedback") and hasAnyAncestor(hasText(song, substring = true))).performClick()
        shown("Song details")
    }

    private fun comment(text: String) {
        click("Comment on song")
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextInput(text)
        click("Submit comment", 2.0)
    }

    @Test
    fun ratingAndCommentShowInTheDetails() {
        startApp()
        openDetails("Rain & Thunder")
        shown("No rating")
        click("Rate song")
        click("Submit rating")
        // Submitting with no star chosen shows a toast, and the same dialog then takes the star
        // and the submit.
        assertEquals("Please select a rating", ShadowToast.getTextOfLatestToast())
        click("Star rating 4")
        click("Submit rating", 2.0)
        shown("Thanks for your feedback!")
        openDetails("Rain & Thunder")   // a rating alone closes the details
        shown("Ratings (1)")
        // With a single rating of 4, the average is also 4.0, so the text appears exactly twice.
        assertTrue(texts().toString(), texts().count { it == "4.0" } == 2)  // the average and the rating
        comment("Loud rain")
        click("Comments (1)")
        shown("Loud rain")
        assertTrue(texts().contains("4.0"))
    }

    @Test
    fun ownCommentIsEditedMadePrivateAndDeleted() {
        startApp()
        openDetails("Outskirts Intro")
        comment("First take")
        click("Comments (1)")
        click("Edit")
        // The field is found by its current text, so the replacement goes to the edit field
        // holding the comment.
        compose.onNode(hasSetTextAction() and hasText("First take")).performTextReplacement("Second take")
        // The last toggleable node inside a dialog is the switch that the later "(private)" label
        // shows was turned on.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).onLast().performClick()
        Launcher.idle(compose, 1.0)
        click("Update comment", 2.0)
        shown("Second take")
        shown("(private)")
        click("Delete")
        shown("Delete comment?")
        // Once the confirmation is up, two nodes read Delete; the last one is the confirmation's
        // button.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        Launcher.idle(compose, 2.0)
        shown("No comments yet")
        assertTrue(nodes("Second take").fetchSemanticsNodes().isEmpty())
    }
}
