/*
 * Draws the heart button, filled with the theme's primary colour when favourited and outlined
 * otherwise, with a label that names the action a tap would take.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun FavoriteIcon(isFavorite: Boolean) {
    val icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
    val description = if (isFavorite) "Fjern fra favoritter" else "Tilføj til favoritter"
    val tint = if (isFavorite) {
        MaterialTheme.colorScheme.primary
    } else {
        // The non-favourite tint is onSurface at 60% alpha, the same idle tint ExpandIcon uses.
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    }
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = tint
    )
}
