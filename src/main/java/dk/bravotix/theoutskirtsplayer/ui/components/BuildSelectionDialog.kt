/*
 * A modal dialog that lists three groups of builds in one scrolling column and lets the user pick
 * one to install. All state lives in the dialog: the chosen BuildInfo, the download progress, two
 * flags and the running Job. The per-list item content classes receive the selection state so rows
 * can read and set it. The install button hands the progress and the flags to downloadBuild.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo
import dk.bravotix.theoutskirtsplayer.utils.StringManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Lists the stable, development and old builds. The selected one is downloaded and installed
 * through downloadBuild; the stop button of the progress bar cancels the download.
 */
@Composable
fun BuildSelectionDialog(
    stableBuilds: List<BuildInfo>,
    devBuilds: List<BuildInfo>,
    oldBuilds: List<BuildInfo>,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, which also cancels a running
    // download.
    val scope = rememberCoroutineScope()
    // Null until a row is picked. The install button stays disabled while it is null, so the !! in
    // its handler only runs after a selection.
    val selectedBuild = remember { mutableStateOf<BuildInfo?>(null) }
    val downloadProgress = remember { mutableStateOf(0f) }
    // isDownloading only gates the install button. showDownloadProgress separately decides whether
    // the progress bar is shown.
    val isDownloading = remember { mutableStateOf(false) }
    val showDownloadProgress = remember { mutableStateOf(false) }
    // Keeps the launched download so the progress bar's stop button can cancel it. Before any
    // download it is null, and the stop does nothing.
    var downloadJob by remember { mutableStateOf<Job?>(null) }

    Dialog(onDismissRequest = onDismiss) {
        // Capped at 85% of the screen height, so long lists scroll inside the dialog instead of
        // pushing the buttons off screen.
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.85f), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = StringManager.getString("select_build"),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = StringManager.getString("close")
                        )
                    }
                }
                // weight(1f) gives the list the space between the title row and the buttons, so
                // the buttons always stay visible.
                LazyColumn(Modifier.weight(1f)) {
                    item { BuildSectionHeader("builds_stable") }
                    items(stableBuilds.size) { StableBuildItemContent(stableBuilds, selectedBuild).invoke(this, it) }
                    // Header of the development builds section
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                        BuildSectionHeader("builds_development")
                    }
                    items(devBuilds.size) { DevelopmentBuildItemContent(devBuilds, selectedBuild).invoke(this, it) }
                    item {
                        Spacer(modifier = Modifier.height(16.dp))
                        BuildSectionHeader("builds_old")
                    }
                    // Calls the row content as a function, the same as the explicit invoke in the
                    // two lists above.
                    items(oldBuilds.size) { OldBuildItemContent(oldBuilds, selectedBuild)(this, it) }
                }
                if (showDownloadProgress.value) DownloadProgressBar(downloadProgress.value) { downloadJob?.cancel() }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text(StringManager.getString("cancel"))
                    }
                    Button(
                        onClick = {
                            isDownloading.value = true
                            showDownloadProgress.value = true
                            downloadJob = scope.launch {
                                downloadBuild(selectedBuild.value!!, context, onDismiss, downloadProgress, isDownloading, showDownloadProgress)
                            }
                        },
                        enabled = selectedBuild.value != null && !isDownloading.value
                    ) {
                        // If the selected build is the installed one, the button reads as
                        // reinstall instead of install.
                        Text(StringManager.getString(if (selectedBuild.value?.isCurrent == true) "reinstall_build" else "install_build"))
                    }
                }
            }
        }
    }
}

@Composable
private fun BuildSectionHeader(key: String) {
    Text(
        text = StringManager.getString(key),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

/**
 * One selectable build: number, file name and size, with badges for the installed, latest,
 * development and old builds.
 */
@Composable
fun BuildItem(
    build: BuildInfo,
    isSelected: Boolean,
    onSelect: () -> Unit,
    isDevelopment: Boolean = false,
    isOld: Boolean = false
) {
    // The card and its radio button share onSelect, so tapping either one selects the build.
    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = isSelected, onClick = onSelect)
            Column(Modifier.weight(1f)) {
                Text("${StringManager.getString("build")} ${build.build}", fontWeight = FontWeight.Bold)
                // The size in bytes is divided by 1024², with one decimal, so 5767168 shows as 5.5
                // MB. format uses the default locale, so the decimal separator may be a comma.
                Text("${build.name} · %.1f MB".format(build.size / 1048576f), style = MaterialTheme.typography.bodySmall)
            }
            // Badge for the currently installed build
            if (build.isCurrent) BuildBadge("current", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary)
            // The badges are independent, so one build can show several at once.
            if (build.isLatest) BuildBadge("latest", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.onSecondary)
            if (isDevelopment) BuildBadge("development", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.onSecondary)
            if (isOld) BuildBadge("old", MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.onTertiary)
        }
    }
}

@Composable
private fun BuildBadge(key: String, background: Color, color: Color) {
    Surface(color = background, shape = RoundedCornerShape(8.dp), modifier = Modifier.padding(start = 4.dp)) {
        Text(
            text = StringManager.getString(key),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = color
        )
    }
}
