/*
 * Draws a heart icon whose glyph, spoken label and tint all follow one shared favorite state, so
 * flipping that state from outside redraws the whole icon. The class is itself a composable lambda
 * and can fill any @Composable () -> Unit slot.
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
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal class FavoriteIcon (
    private val isTV: Boolean,
    private val isFavorite: MutableState<Boolean>
) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isFavorite.value during composition subscribes this call to the state, so a
        // change causes a recomposition. Size is 16.dp on TV and 24.dp elsewhere.
        Icon(
            imageVector = if (isFavorite.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = if (isFavorite.value) StringManager.getString("remove_from_favorites") else StringManager.getString(
                "add_to_favorites"
            ),
            modifier = Modifier.size(if (isTV) 16.dp else 24.dp),
            tint = if (isFavorite.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(
                alpha = 0.6f
            )
        )
    }
}
