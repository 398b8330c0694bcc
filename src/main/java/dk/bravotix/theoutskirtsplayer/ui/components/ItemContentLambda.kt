/*
 * Draws one outlined button per FPS value in a lazy list. The content lambda turns an item index
 * into an FPS value and checks it against currentFps. On a match it tints the button's background,
 * container and label. A click passes that button's own FPS value to onFpsChange.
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

/**
 * Holds the @Composable LazyItemScope.(Int) -> Unit item content lambda that renders
 * one FPS option button per item index.
 */
@Suppress("unused")
private class ItemContentLambda(
    private val items: List<Int>,
    private val currentFps: Int,
    private val onFpsChange: (Int) -> Unit
) {
    /**
     * Reads items[index], so an index outside the list throws. For example, with items [30, 60],
     * currentFps 60 and index 1, the fps is 60 and isSelected is true.
     */
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val fps = items[index]
        val isSelected = currentFps == fps
        val onClick: () -> Unit = { onFpsChange(fps) }
        val modifier = Modifier
            .background(
                if (isSelected) {
                    // The selected background is primary at 20% alpha inside an 8dp rounded shape.
                    // The button container adds another 10% layer on top.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                } else {
                    Color.Transparent
                },
                shape = RoundedCornerShape(
                    8.dp
                )
            )
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isSelected) {
                    // The container tint only appears for the selected value. Every other button
                    // keeps a transparent container.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                } else {
                    Color.Transparent
                }
            ),
            content = {
                Text(
                    text = "$fps FPS",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isSelected) {
                        // The label reads "<fps> FPS", such as "60 FPS", and switches from
                        // onSurface to primary when selected.
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                )
            }
        )
    }
}
