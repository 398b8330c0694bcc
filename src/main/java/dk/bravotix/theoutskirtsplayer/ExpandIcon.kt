/*
 * Draws the chevron that shows or hides a song row's settings, picking the icon and spoken label
 * from the expanded flag and the tint from the song's missing flag.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ExpandIcon(song: Song, isExpanded: Boolean) {
    val icon = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
    val description = if (isExpanded) "Skjul indstillinger" else "Vis indstillinger"
    // A missing song is plain gray in both states; any other song uses the theme's onSurface
    // colour at 60% opacity.
    val tint = if (song.missing) Color.Gray else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = tint
    )
}
