/*
 * A variant of FavoriteIcon for a song's menu that also greys the heart out when the song is
 * missing.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun FavoriteMenuIcon(song: Song, isFavorite: Boolean) {
    val icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
    val description = if (isFavorite) "Fjern fra favoritter" else "Tilføj til favoritter"
    // The branch order matters: a favourite stays primary-coloured even if its song is missing,
    // and only missing non-favourites turn gray.
    val tint = if (isFavorite) {
        MaterialTheme.colorScheme.primary
    } else if (song.missing) {
        Color.Gray
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    }
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = tint
    )
}
