/*
 * Heart icon variant that also takes a song, so that the unfavorited outline can show a missing
 * song. The glyph and the label still follow only the shared favorite state. The class fills a
 * composable slot lambda.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Favorite icon that is grayed out for missing songs in the non-favorite state.
 *
 * Favorite states:
 * - favorite => MaterialTheme.colorScheme.primary
 * - not favorite + missing => Color.Gray
 * - not favorite + not missing => MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
 */
internal class MissingAwareFavoriteIcon (
    private val song: Song,
    private val isTV: Boolean,
    private val isFavorite: MutableState<Boolean>,
) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Size is 16.dp on TV and 24.dp elsewhere. The add or remove label swaps together with the
        // filled or outlined glyph.
        Icon(
            imageVector = if (isFavorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = if (isFavorite.value) StringManager.getString("remove_from_favorites")
                                 else StringManager.getString("add_to_favorites"),
            modifier = Modifier.size(if (isTV) 16.dp else 24.dp),
            tint = when {
                // Branch order decides the tint. The favorite check runs first, so a missing song
                // that is favorited still gets primary, not gray.
                isFavorite.value -> MaterialTheme.colorScheme.primary
                // Only reached when the song is not favorited. For example, favorite=false with
                // missing=true gives gray, and favorite=false with missing=false falls through to
                // the faded onSurface.
                song.missing -> Color.Gray
                else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            }
        )
    }
}
