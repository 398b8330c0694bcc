package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.utils.StringManager

// Icon and toggle helpers used by the compact player layout.
private fun onPlayingToggled(playing: Boolean, onToggle: (Boolean) -> Unit) {
    // The callback gets the state after the tap, not the current one. Tapping while playing passes
    // false.
    val newState = !playing
    onToggle(newState)
}

@Composable
private fun PreviousSongIcon(scale: Float) {
    // Skip icons are 24dp times the scale, so a scale of 1.5 gives 36dp.
    Icon(
        imageVector = Icons.Default.SkipPrevious,
        contentDescription = StringManager.getString("previous_song"),
        modifier = Modifier.size(24.dp * scale),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
private fun PlayPauseIcon(scale: Float, playing: Boolean) {
    // While playing, the icon shows Pause because it shows the action a tap would take. Its size
    // and tint switch with the same flag. At 36dp base it is larger than the skip icons.
    Icon(
        imageVector = if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (playing) StringManager.getString("pause") else StringManager.getString("play"),
        modifier = Modifier.size(36.dp * scale),
        tint = if (playing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondary
    )
}

@Composable
private fun NextSongIcon(scale: Float) {
    Icon(
        imageVector = Icons.Default.SkipNext,
        contentDescription = StringManager.getString("next_song"),
        modifier = Modifier.size(24.dp * scale),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
