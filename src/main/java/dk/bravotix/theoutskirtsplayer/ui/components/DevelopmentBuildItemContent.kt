/*
 * Renders one lazy-list row by index: it takes that build, marks it selected when its build value
 * equals that of the shared selection, and passes BuildItem a remembered SelectBuildAction that
 * writes this build into the same state.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

class DevelopmentBuildItemContent(
    private val items: List<BuildInfo>,
    private val selectedBuild: MutableState<BuildInfo?>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items, or this throws.
        val build: BuildInfo = items[index]
        val isSelected: Boolean =
            selectedBuild.value?.build == build.build
        BuildItem(
            build,
            isSelected,
            remember(build) {
                // The handler is remembered per build; unlike StableBuildItemContent, true is passed as
                // the fourth argument.
                SelectBuildAction(build, selectedBuild)
            },
            true
        )
    }
}
