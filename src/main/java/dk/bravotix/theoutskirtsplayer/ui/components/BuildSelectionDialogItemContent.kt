package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

internal class BuildSelectionDialogItemContent(
    private val items: List<BuildInfo>,
    private val selectedBuildDelegate: MutableState<BuildInfo?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val build = items[index]
        // Compared by build field, not object identity, so an equal copy still shows as selected.
        val isSelected = selectedBuildDelegate.value?.build == build.build
        BuildItem(
            build = build,
            isSelected = isSelected,
            onSelect = { selectedBuildDelegate.value = build },
            isOld = true
        )
    }
}
