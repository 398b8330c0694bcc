/*
 * Draws the downward arrow for a list row. The arrow is tinted in the primary color only when
 * another row exists below this one, and is dimmed otherwise.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal class MoveDownIcon(private val index: Int, private val songs: List<Song>) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = StringManager.getString("move_down"),
            tint = if (index < songs.size - 1) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            }
        )
    }
}
