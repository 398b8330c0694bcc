/*
 * Drives MainActivity's cast controls under Robolectric, where there is no Cast device and no Play
 * services. It covers the device dialog's empty, Wi-Fi and failed-initialisation states, with its
 * reset and close buttons. It also checks that volume keys go unconsumed when nothing is casting,
 * and that CastDeviceScanner keeps scanning when it is restarted straight after a stop. The checks
 * rely on AppTest's launch and lookup helpers and on visible text.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.mediarouter.media.MediaRouter
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.AppTest
import dk.bravotix.theoutskirtsplayer.Launcher
import dk.bravotix.theoutskirtsplayer.cast.CastDeviceScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Casting from MainActivity as far as the Cast framework goes here (no Play services, no device):
 * the device dialog with its no-device, Wi-Fi and error states, and the volume keys.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CastDeviceDialogTest : AppTest() {
    /**
     * True when no semantics node carries the text. It is used to confirm that a message or dialog
     * has closed.
     */
    private fun gone(text: String) = nodes(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun castButtonOpensTheDeviceDialog() {
        startApp()
        click("Cast", 0.5)
        shown("Cast to device")
        shown("No Cast devices found")
        shown("Wi-Fi is required to cast")
        // the framework fails its three tries here, and the dialog asks for a reset
        shown("Cast could not be initialized")
        shown("Tap \"Reset Cast\" to try again")
        // onNodeWithText matches the whole text by default. The quoted hint contains the button's
        // words only as part of a longer text, so it is not matched.
        compose.onNodeWithText("Reset Cast").performClick()  // the button, not the error that names it
        // After the reset, the error text must be gone.
        Launcher.idle(compose, 0.5)
        assertTrue(gone("Cast could not be initialized"))
        click("Close", 0.5)
        assertTrue(gone("Cast to device"))
    }

    @Test
    fun volumeKeysGoToThePlayerWhenNotCasting() {
        startApp()
        scenario.onActivity { activity ->
            val vm = activity.musicPlayerViewModel!!
            val volume = vm.castManager!!.volume.value
            assertFalse(vm.isCastConnected.value)
            // onKeyDown returning false means the activity left the key to the system. The cast
            // manager's volume must then stay unchanged.
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
            assertEquals(volume, vm.castManager!!.volume.value)
        }
    }

    @Test
    fun aScanStartedRightAfterAStopGoesOn() {
        // Robolectric renews the platform's router for each test; androidx's global one would still use an earlier one
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        startApp()
        // This is a scanner of its own, separate from the app's, built on the application context.
        val scanner = CastDeviceScanner(ApplicationProvider.getApplicationContext()).apply { initialize() }
        scanner.startScanning()
        shadowOf(Looper.getMainLooper()).idle()
        scanner.stopScanning()
        // The restart comes before the looper runs, so the first scan's timer is still pending.
        // The assertions require that it neither stopped the new scan nor set an error.
        scanner.startScanning()
        shadowOf(Looper.getMainLooper()).idle()  // the stopped scan's timer ends
        assertTrue(scanner.isScanning.value)
        assertNull(scanner.scanningError.value)
        scanner.stopScanning()
    }
}
