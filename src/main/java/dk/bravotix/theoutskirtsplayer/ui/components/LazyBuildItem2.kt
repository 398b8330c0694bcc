package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

class LazyBuildItem2(
    private val items: List<BuildInfo>,
    private val selectedBuild: MutableState<BuildInfo?>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val build: BuildInfo = this@LazyBuildItem2.items[index]
        // Compares build fields rather than objects, so an equal build value marks this row
        // selected.
        val isSelected: Boolean =
            this@LazyBuildItem2.selectedBuild.value?.build == build.build
        BuildItem(
            build,
            isSelected,
            remember(build) {
                // The handler is remembered per build; unlike LazyBuildItem1, true is passed as
                // the fourth argument.
                SelectBuildAction3(build, this@LazyBuildItem2.selectedBuild)
            },
            true
        )
    }
}
