/*
 * Loads saved settings into Compose state before turning on notification checks. It first cleans
 * up the waveform generating keys. It then reads five boolean settings through readSetting and
 * writes each one into its MutableState. Finally it asks the activity's notification scheduler to
 * schedule checks.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTOPLAY
import dk.bravotix.theoutskirtsplayer.utils.KEY_AUTO_UPDATE_CHECK
import dk.bravotix.theoutskirtsplayer.utils.KEY_DARKTHEME
import dk.bravotix.theoutskirtsplayer.utils.KEY_EXPERIMENTAL_FEATURES
import dk.bravotix.theoutskirtsplayer.utils.KEY_NOTIFY_NEW_TRACKS
import dk.bravotix.theoutskirtsplayer.utils.readSetting

suspend fun loadSettingsState(
    activity: MainActivity,
    isDarkTheme: MutableState<Boolean>,
    autoPlay: MutableState<Boolean>,
    experimentalFeatures: MutableState<Boolean>,
    autoUpdateCheck: MutableState<Boolean>,
    notifyNewTracks: MutableState<Boolean>
) {
    WaveformExtractor.cleanupGeneratingKeys()
    isDarkTheme.value = readSetting(activity, KEY_DARKTHEME, true)
    autoPlay.value = readSetting(activity, KEY_AUTOPLAY, true)
    experimentalFeatures.value = readSetting(activity, KEY_EXPERIMENTAL_FEATURES, false)
    autoUpdateCheck.value = readSetting(activity, KEY_AUTO_UPDATE_CHECK, true)
    notifyNewTracks.value = readSetting(activity, KEY_NOTIFY_NEW_TRACKS, false)
    // This runs last, after every setting has been read into state.
    activity.notificationScheduler.scheduleNotificationChecks()
}
