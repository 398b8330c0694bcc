package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Shared composable lambdas used by the download progress bar.
 */
object `ComposableSingletons$DownloadProgressBarKt` {

    // Stop icon of the cancel download button
    internal val `lambda$_1787831081`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Stop,
            contentDescription = StringManager.getString("cancel_download"),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
}
