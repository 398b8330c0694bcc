package dk.bravotix.theoutskirtsplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Arrow is dimmed when the song is already at the bottom of the list.
internal fun MoveDownIcon(
    index: Int,
    songs: List<Song>,
): @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "Flyt ned", tint = if (index < songs.size - 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f))
}
