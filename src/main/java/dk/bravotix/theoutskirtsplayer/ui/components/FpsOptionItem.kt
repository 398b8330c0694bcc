/*
 * Renders one entry of a lazy list of frame-rate choices as an outlined button labelled "N fps".
 * The selected state is derived from visualizerFps, and a click only reports the item's value
 * through onVisualizerFpsChange. The caller must pass the new value back before the button
 * restyles as selected.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class FpsOptionItem(
    private val items: List<Int>,
    private val visualizerFps: Int,
    private val onVisualizerFpsChange: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index comes from the lazy list and must lie within items.
        val fps = items[index]
        // Selection compares values, so duplicate entries in items would all highlight together.
        val isSelected = visualizerFps == fps
        // A selected item gets two primary tints: 0.2 alpha behind an 8dp rounded shape and 0.1
        // alpha as the container.
        OutlinedButton(
            onClick = { onVisualizerFpsChange(fps) },
            modifier = Modifier.background(
                color = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent,
                shape = RoundedCornerShape(8.dp)
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent
            )

        ){
            Text(
                text = "$fps fps",
                color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
