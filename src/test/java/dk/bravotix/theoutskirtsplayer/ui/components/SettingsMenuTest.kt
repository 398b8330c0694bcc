/*
 * Checks settings that change the app as a whole. It measures the theme by drawing the window into
 * a bitmap and averaging its brightness, and the language by the tab labels; both must survive a
 * stop and start. It also covers the changelog in the chosen language, a device alias saved on
 * screen and on the server, and clearing data, which restarts the app with default settings.
 * forgetSettings runs after every test, because all tests share one DataStore.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.getDataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The settings pane (the player card's settings button) in MainActivity as a user uses it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsMenuTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The settings live in one DataStore for the whole JVM: later tests start from the defaults. */
    @After fun forgetSettings() {
        runBlocking { app.getDataStore().edit { it.clear() } }
        // English is set again as well, since the tests look for English labels.
        StringManager.setLanguage(app, "en")
    }

    /** Clicks a button of the pane or a dialog, also one scrolled out of sight. */
    private fun press(text: String) {
        // The OnClick action runs without a touch, so it works on a node that has no visible area
        // to tap.
        shown(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        Launcher.idle(compose, 1.0)
    }

    private fun isDark() = Array(1) { false }.also { r -> scenario.onActivity { r[0] = it.isDarkTheme.value } }[0]

    /** The screen's mean brightness, 0 (black) to 1 (white). */
    private fun brightness() = Array(1) { 0.0 }.also { r ->
        scenario.onActivity {
            val root = it.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val px = IntArray(bitmap.width * bitmap.height).also { p -> bitmap.getPixels(p, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            // Each pixel's red, green and blue sum ranges from 0 to 765 (3 × 255). Dividing the
            // mean by 765 gives 0 for black and 1 for white; a mid-grey of 128 per channel gives
            // 384 / 765 ≈ 0.50.
            r[0] = px.map { c -> (c shr 16 and 255) + (c shr 8 and 255) + (c and 255) }.average() / 765
        }
    }[0]

    @Test
    fun themeAndLanguageTakeEffectAndSurviveARestart() {
        startApp()
        // Dark is the default, so the first screen must average under 0.4. After the flip, the
        // light theme must exceed 0.6.
        assertTrue(isDark() && brightness() < 0.4)
        click("Settings")
        Launcher.flip(compose, "Dark theme")
        Launcher.idle(compose, 1.0)
        assertTrue(!isDark() && brightness() > 0.6)
        click("Danish", 2.0)
        listOf("Sange", "Favoritter", "Mapper").forEach { shown(it) }
        assertTrue(texts().none { it == "Songs" || it == "Folders" })

        // a restart keeps both; the start's update offer now comes in Danish
        Launcher.stop()
        Launcher.start()
        shown("Opdatering tilgængelig")
        click("Luk")
        // The offer of the server's favourites may or may not appear, depending on what the server
        // holds, so it is dismissed only when shown.
        if (nodes("Favoritter på serveren").fetchSemanticsNodes().isNotEmpty()) click("Annuller")
        listOf("Sange", "Favoritter", "Mapper").forEach { shown(it) }
        assertTrue(!isDark() && brightness() > 0.6)
    }

    @Test
    fun changelogShowsTheChosenLanguage() {
        startApp()
        click("Settings")
        press("View changelog")
        shown("0.1.0.2 (Build 32)")
        shown("Fixed random sorting")
        assertTrue(nodes("Fast random-sortering").fetchSemanticsNodes().isEmpty())
        click("Close")
        click("Danish", 2.0)
        click("Indstillinger")
        press("Se ændringslog")
        shown("Fast random-sortering")
        assertTrue(nodes("Fixed random sorting").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun deviceAliasIsSavedAndReachesTheServer() {
        startApp()
        click("Settings")
        // The alias row shows an em dash while no alias is set, and pressing it opens the text
        // input.
        press("—")
        compose.onNode(hasSetTextAction()).performTextInput("Kitchen radio")
        click("OK", 2.0)
        shown("Kitchen radio")
        // the pane reads the saved alias when it opens again
        click("Back")
        // After Back, the alias is off the screen, so when it shows again below it has been read
        // back.
        assertTrue(nodes("Kitchen radio").fetchSemanticsNodes().isEmpty())
        click("Settings")
        shown("Kitchen radio")
        // The server's device record must carry the same alias.
        val stats = runBlocking { TelemetryManager(app).getDeviceStats() }!!
        assertEquals("Kitchen radio", stats.getJSONObject("device").getString("device_alias"))
    }

    @Test
    fun clearingDataResetsTheSettings() {
        startApp()
        click("Settings")
        Launcher.flip(compose, "Dark theme")
        Launcher.idle(compose, 1.0)
        assertFalse(isDark())
        press("Clear data")
        // The old scenario is kept so the assertion can tell that a fresh launch replaced it.
        val before = scenario
        press("Clear this device only")
        // the app starts itself anew, with the default (dark) theme
        assertNotSame(before, scenario)
        closeOffers()
        assertTrue(isDark() && brightness() < 0.4)
    }
}
