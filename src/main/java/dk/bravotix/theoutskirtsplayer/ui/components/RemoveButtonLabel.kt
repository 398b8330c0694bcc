/*
 * Renders the localized remove text as a label, choosing a smaller typography style on TV than
 * elsewhere.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal class RemoveButtonLabel(private val isTV: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = StringManager.getString("remove"),
            style = if (isTV) {
                MaterialTheme.typography.labelSmall
            } else {
                MaterialTheme.typography.labelMedium
            }
        )
    }
}
