/*
 * Renders one older build row by list index and writes that build into the shared selection state
 * when tapped.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

internal class OldBuildItemContent(
    private val items: List<BuildInfo>,
    private val selectedBuild: MutableState<BuildInfo?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val build = items[index]
        // Matching uses the build field, so equal build values mark the row as selected.
        val isSelected = selectedBuild.value?.build == build.build
        BuildItem(
            build = build,
            isSelected = isSelected,
            onSelect = { selectedBuild.value = build },
            isOld = true
        )
    }
}
