/*
 * Runs MainActivity as a user would against the library StandIn serves, checking playback,
 * favourites, folder browsing, search, a failed folder and reloading. Each test starts the app
 * through AppTest's startApp, then clicks labels and checks shown text; Launcher.idle gives
 * network and player time where a step needs more than a click's own wait.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** MainActivity as a user uses it, against the stand-in library. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {
    @Test
    fun songsPlayAndBecomeFavorites() {
        startApp()
        shown("Blue Hour")
        shown("Night Drive")
        click("Night Drive")
        Launcher.idle(compose, 2.0)
        // At least two nodes carry the title once it is current, the list row and at least one
        // more.
        compose.onAllNodesWithText("Night Drive").fetchSemanticsNodes().let { assertTrue(it.size >= 2) }
        scenario.onActivity { assertTrue(it.musicService!!.isCurrentlyPlaying()) }
        // Limited to the button under the Blue Hour row, since every row carries one with this
        // description.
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
        // The Jazz folder must not list a song from another folder.
        assertTrue(nodes("Night Drive").fetchSemanticsNodes().isEmpty())
        click("Folders")
        click("Søg")
        // onFirst takes the first text field in tree order.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Thund")
        nodes("Søg").onLast().performClick()
        Launcher.idle(compose, 2.0)
        click("Songs")
        shown("Rain & Thunder")
        shown("Search results")
    }

    @Test
    fun latestSongsClearAFailedFolderAndOpenFoldersFromTheRoot() {
        // A folder made on disk under StandIn's library for this test only; finally removes it
        // even when an assertion fails.
        val gone = File(StandIn.library, "theoutskirtsmp3s/Gone")
        try {
            gone.mkdir()
            File(StandIn.library, "theoutskirtsmp3s/Jazz/Blue Hour.mp3").copyTo(File(gone, "Gone Song.mp3"))
            startApp()
            click("Folders")
            click("latest_songs")
            gone.deleteRecursively()  // the folder leaves the server while it is listed
            click("Gone")
            shown("Directory not found")
            click("Latest songs", 2.0)
            assertTrue(nodes("Directory not found").fetchSemanticsNodes().isEmpty())
        } finally {
            gone.deleteRecursively()
        }
        // Runs after the cleanup, checking that folders still open from the root once the failed
        // folder is gone.
        click("Jazz")
        click("Folders")
        shown("Mappe: Jazz")
    }

    @Test
    fun reloadingTheSearchResultsKeepsThem() {
        startApp()
        click("Folders")
        click("Søg")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Blue")
        nodes("Søg").onLast().performClick()
        Launcher.idle(compose, 2.0)
        // Reloads straight through the view model, then checks that the search results survive
        // rather than a full listing coming back.
        scenario.onActivity { ViewModelProvider(it)[FeederViewModel::class.java].reloadCurrentDirectory() }
        Launcher.idle(compose, 2.0)
        click("Songs")
        shown("Blue Hour")
        // Outskirts Intro is no result for "Blue", so its absence shows that the reload kept the
        // search results.
        assertTrue(nodes("Outskirts Intro").fetchSemanticsNodes().isEmpty())
    }
}
