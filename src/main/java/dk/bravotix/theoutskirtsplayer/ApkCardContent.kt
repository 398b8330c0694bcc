/*
 * Renders one row for an APK entry: a tinted warning icon, the entry's name, and a smaller label,
 * laid out left to right and centered vertically.
 */
package dk.bravotix.theoutskirtsplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A legacy browser card's content for an APK entry; call it in the card's column, e.g.
 * `Card { ApkCardContent(entry)(this) }`.
 */
class ApkCardContent(private val entry: FileEntry) {
    /**
     * The operator invoke lets an instance be called like a composable function, and the row it
     * emits is placed by the layout that calls it.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The 16.dp padding applies on all sides and keeps the row off the card's edges.
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "APK!",
                tint = Color(0xFFFF9800)
            )
            Spacer(Modifier.width(16.dp))
            // The name gets two spaces and an exclamation mark appended, so an entry named app.apk
            // shows as "app.apk  !".
            Text(
                text = entry.name + "  !",
                color = Color(0xFFD84315),
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Installer app",
                color = Color(0xFFD84315),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
