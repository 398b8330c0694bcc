package dk.bravotix.theoutskirtsplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Arrow is dimmed when the song is already at the top of the list.
internal fun MoveUpIcon(
    index: Int,
): @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "Flyt op", tint = if (index > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f))
}
