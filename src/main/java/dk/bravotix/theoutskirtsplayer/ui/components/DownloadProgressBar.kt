/*
 * Shows a download's progress in one row: a bar that takes the spare width, the percentage beside
 * it and a stop button in the error colour. It holds no state. The caller passes the current
 * fraction on each recomposition and handles cancelling.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Download progress as a bar and a percentage, with a stop button that calls onCancel.
 */
@Composable
fun DownloadProgressBar(progress: Float, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // progress is a fraction from 0f to 1f, and the lambda form lets the bar read it when it
        // draws.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.weight(1f))
        // toInt truncates, so 0.456f shows as 45% and 0.999f as 99%, and 100% appears only at 1f.
        Text("${(progress * 100).toInt()}%", modifier = Modifier.padding(horizontal = 8.dp))
        IconButton(onClick = onCancel) {
            // Stop icon of the cancel download button
            Icon(
                imageVector = Icons.Default.Stop,
                contentDescription = StringManager.getString("cancel_download"),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
}
