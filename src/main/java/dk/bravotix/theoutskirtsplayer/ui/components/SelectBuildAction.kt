/*
 * A click handler bound to one build: calling it stores that build as the shared selection and
 * replaces any earlier one.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

internal class SelectBuildAction(
    private val build: BuildInfo,
    private val selectedBuild: MutableState<BuildInfo?>
) : Function0<Unit> {
    override fun invoke() {
        selectedBuild.value = build
    }
}
