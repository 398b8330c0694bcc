/*
 * Presents three full-width buttons stacked in the confirm slot: load, clear and cancel. Load and
 * clear run their action first and then onDismiss, so the caller's action starts before it is told
 * to close the dialog.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Offers to load the server's [count] favorites onto this device or to clear them on the server.
 * Each button closes the dialog through [onDismiss].
 */
@Composable
fun ServerFavoritesDialog(count: Int, onLoad: () -> Unit, onClear: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside or pressing back calls only onDismiss, and neither action runs. count only
    // appears in the title and does not hide the buttons, even at zero.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${StringManager.getString("server_favorites_title")} ($count)") },
        text = {
            Column {
                Text(StringManager.getString("server_favorites_message"))
                // The warning is drawn in the theme's error colour to set it apart from the plain
                // message.
                Text(StringManager.getString("server_favorites_warning"), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Column {
                Button({ onLoad(); onDismiss() }, Modifier.fillMaxWidth(), content = serverFavoritesLoadButtonContent)
                OutlinedButton({ onClear(); onDismiss() }, Modifier.fillMaxWidth(), content = serverFavoritesClearButtonContent)
                TextButton(onDismiss, Modifier.fillMaxWidth(), content = serverFavoritesCancelButtonContent)
            }
        }
    )
}
