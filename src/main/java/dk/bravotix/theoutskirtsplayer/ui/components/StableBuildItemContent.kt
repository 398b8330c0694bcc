/*
 * Renders one lazy-list build row by index and flags it selected when the shared selection's build
 * matches this one. It gives BuildItem a SelectBuildAction that is remembered per build.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

class StableBuildItemContent(
    private val items: List<BuildInfo>,
    private val selectedBuild: MutableState<BuildInfo?>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val build: BuildInfo = items[index]
        val isSelected: Boolean =
            selectedBuild.value?.build == build.build
        BuildItem(
            build,
            isSelected,
            remember(build) {
                // Because remember is keyed on build, the handler is kept across recompositions
                // and rebuilt only when the row's build changes.
                SelectBuildAction(build, selectedBuild)
            }
        )
    }
}
