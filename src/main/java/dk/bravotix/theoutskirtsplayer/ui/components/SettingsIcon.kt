package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Composable function that displays the settings icon for expanding/collapsing the settings section.
 *
 * This icon shows an up arrow (ExpandLess) when settings are shown and a down arrow (ExpandMore)
 * when settings are hidden. The icon is disabled (grayed out) for missing songs.
 */
internal class SettingsIcon (
    private val song: Song,
    private val isTV: Boolean,
    private val isExpanded: MutableState<Boolean>,
) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arrow and description both follow isExpanded, so this should share its MutableState with
        // ToggleExpanded. The gray tint for missing songs is independent of expansion, so the
        // arrow still flips for a missing song.
        Icon(
            imageVector = if (isExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (isExpanded.value) StringManager.getString("hide_settings") else StringManager.getString("show_settings"),
            modifier = Modifier.size(if (isTV) 16.dp else 24.dp),
            tint = if (song.missing) Color.Gray else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
