package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState

/**
 * Function that toggles the expanded state of the track item for showing/hiding settings.
 */
internal class ToggleExpanded (
    private val isExpanded: MutableState<Boolean>,
) :
    () -> Unit {
    override operator fun invoke() {
        // Flips the shared state, which recomposes every reader such as SettingsIcon.
        isExpanded.value = !isExpanded.value
    }
}
