package dk.bravotix.theoutskirtsplayer

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Builds the row for use inside an animated-visibility block. A missing song gets a disabled
 * favorite button, a warning icon and a Find button, and never gets move arrows.
 */
internal fun SongRowContent(
    song: Song,
    showMoveButtons: Boolean,
    viewModel: MusicPlayerViewModel,
    isFavorite: MutableState<Boolean>,
    index: Int,
    songs: List<Song>,
    onMoveUp: (Int) -> Unit,
    onMoveDown: (Int) -> Unit,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = FavoriteClick(viewModel, song, isFavorite), enabled = !song.missing, content = FavoriteIcon(song, isFavorite))
        if (song.missing) {
            Icon(imageVector = Icons.Default.Warning, contentDescription = "Sang mangler", tint = Color.Gray)
            Button(onClick = SearchMissingClick(viewModel, song), content = { Text("Find") })
        }
        // Move buttons are only offered for songs that are present.
        if (showMoveButtons && !song.missing) {
            // Up is disabled at index 0 and down at index songs.size - 1. In a one-song list both
            // are disabled. The icons use the same tests to dim themselves.
            // The arrows sit in their own row so they keep 4dp spacing and top alignment inside
            // the outer 8dp, centered row.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                IconButton(onClick = MoveUpClick(onMoveUp, index, viewModel, song, isFavorite), enabled = index > 0, content = MoveUpIcon(index))
                IconButton(onClick = MoveDownClick(onMoveDown, index, viewModel, song, isFavorite), enabled = index < songs.size - 1, content = MoveDownIcon(index, songs))
            }
        }
    }
}
