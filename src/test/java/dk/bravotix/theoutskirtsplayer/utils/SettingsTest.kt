/*
 * Writes settings through their own setters and through a raw string save, then reads them back
 * from the same DataStore keys. The order matters: the first read must find no stored mode, and
 * the raw save of GONE then overwrites LOCAL_ONLY under the same key. This shows that
 * getWaveformMode turns an unrecognised stored name into SERVER_WITH_FALLBACK instead of throwing.
 */
package dk.bravotix.theoutskirtsplayer.utils

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.WaveformConfig
import dk.bravotix.theoutskirtsplayer.WaveformGenerationMode
import dk.bravotix.theoutskirtsplayer.ui.screens.savePlayerHeight
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings written and read back under their keys in the one DataStore. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsSavedAndReadBackUnderTheirKeys() = runBlocking {
        // unset: the default; saved: the value; an unknown stored name: the default again
        assertEquals(WaveformGenerationMode.SERVER_WITH_FALLBACK, WaveformConfig.getWaveformMode(context))
        WaveformConfig.setWaveformMode(context, WaveformGenerationMode.LOCAL_ONLY)
        assertEquals(WaveformGenerationMode.LOCAL_ONLY, WaveformConfig.getWaveformMode(context))
        // A raw string can stand in for the mode only because the mode is stored by name under
        // this key, the one getWaveformMode reads.
        saveStringSetting(context, KEY_WAVEFORM_GENERATION_MODE, "GONE")
        assertEquals(WaveformGenerationMode.SERVER_WITH_FALLBACK, WaveformConfig.getWaveformMode(context))
        // the player height is saved as a Float and read back by the screen
        savePlayerHeight(context, mutableStateOf(0.7f))
        // 0.5f is only the fallback given to readFloatSetting, so getting 0.7f back shows that
        // savePlayerHeight stored the state's value under KEY_PLAYER_HEIGHT.
        assertEquals(0.7f, readFloatSetting(context, KEY_PLAYER_HEIGHT, 0.5f))
    }
}
