/*
 * Displays a modal with the current and latest build numbers, a download button when a URL is
 * given, and a close button. The caller owns visibility through the show flag and receives
 * dismissal and download requests as callbacks, so the dialog never hides itself or downloads
 * anything. Each size, padding, spacing and text style is picked by the same three-way branch: TV
 * first, then small phone, otherwise a default.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.isSmallPhone
import dk.bravotix.theoutskirtsplayer.utils.isTelevision

/**
 * Dialog that shows update information
 * Adapts size based on device type (TV, phone, tablet)
 */
@Composable
fun CheckForUpdateDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    currentBuild: Int,
    latestBuild: Int,
    downloadUrl: String?,
    onDownload: (String) -> Unit,
) {
    // When hidden, the function returns before reading the context or creating the Dialog, so
    // nothing is composed. To close the dialog the caller must set show to false, usually from
    // onDismiss.
    if (!show) return

    val context = LocalContext.current
    // The TV check is always tested before the phone check, so a device matching both gets the TV
    // sizes.
    val isTV = context.isTelevision()
    val isPhone = context.isSmallPhone()

    // A back press or a tap outside calls the same onDismiss as the close button.
    Dialog(onDismissRequest = onDismiss) {
        // The width is always 95% of what the dialog allows, and the height is a fixed fraction:
        // 0.8 on TV, 0.6 on a small phone and 0.45 otherwise. For example, a 1000-pixel-tall space
        // on the default branch gives 450 pixels.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(if (isTV) 0.8f else if (isPhone) 0.6f else 0.45f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            // Because the surface height is fixed, content taller than it scrolls instead of being
            // clipped. The remembered state keeps the scroll position across recompositions.
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .padding(if (isTV) 32.dp else if (isPhone) 20.dp else 24.dp)
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(if (isTV) 32.dp else if (isPhone) 12.dp else 16.dp)
            ) {
                // Title
                Text(
                    text = StringManager.getString("update_available"),
                    style = if (isTV) MaterialTheme.typography.headlineMedium else if (isPhone) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )

                // Version info
                Text(
                    text = "${StringManager.getString("current_build")}: $currentBuild",
                    style = if (isTV) MaterialTheme.typography.bodyLarge else if (isPhone) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "${StringManager.getString("latest_build")}: $latestBuild",
                    style = if (isTV) MaterialTheme.typography.bodyLarge else if (isPhone) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )

                // spacedBy also puts a gap on each side of this spacer. On a phone the space
                // between the latest-build text and the first button is 12 + 8 + 12 = 32 dp, and
                // on TV it is 32 + 24 + 32 = 88 dp.
                Spacer(modifier = Modifier.height(if (isTV) 24.dp else if (isPhone) 8.dp else 12.dp))

                // Action buttons
                if (downloadUrl != null) {
                    // Inside this branch downloadUrl is smart-cast to non-null and captured.
                    // Keying remember on both values reuses one click lambda until either value
                    // changes. When the URL is null, only the close button appears.
                    val handleDownload = remember(onDownload, downloadUrl) { { onDownload(downloadUrl) } }
                    Button(
                        onClick = handleDownload,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (isTV) 56.dp else if (isPhone) 44.dp else 48.dp)
                    ) {
                        Text(
                            text = StringManager.getString("download_and_install_update"),
                            style = if (isTV) MaterialTheme.typography.bodyLarge else if (isPhone) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // This button is shown whether or not a URL exists, so the user can always leave
                // the dialog.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (isTV) 56.dp else if (isPhone) 44.dp else 48.dp)
                ) {
                    Text(
                        text = StringManager.getString("close"),
                        style = if (isTV) MaterialTheme.typography.bodyLarge else if (isPhone) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
