/*
 * Draws the upward arrow for a list row. The arrow is in the primary color when a row exists above
 * this one, and dimmed for the first row.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal class MoveUpIcon(private val index: Int) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = StringManager.getString("move_up"),
            tint = if (index > 0) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            }
        )
    }
}
