/*
 * Supplies the labels for the server-favorites dialog's load, clear and cancel buttons as RowScope
 * composable lambdas that can be passed straight into a button's content slot.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal val serverFavoritesLoadButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The typography is read from MaterialTheme at composition, so the label follows the theme
    // around the dialog.
    Text(
        text = StringManager.getString("load_from_server"),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyLarge
    )
}

internal val serverFavoritesClearButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = StringManager.getString("clear_server_favorites"),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * The cancel label has no Medium weight, so it uses the weight that bodyLarge defines.
 */
internal val serverFavoritesCancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = StringManager.getString("cancel"),
        style = MaterialTheme.typography.bodyLarge
    )
}
