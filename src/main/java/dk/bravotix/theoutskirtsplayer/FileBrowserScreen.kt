/*
 * Shows a folder listing from FileBrowserViewModel as buttons for subfolders and qualifying APKs,
 * and lets the user check for and install a newer build. Entries, the loading flag and the current
 * path are collected from the view model, and the screen redraws when any of them changes. MP3
 * entries are never drawn as rows: they are turned into Song objects and passed to
 * onMp3ListChanged. Folder and root buttons call back into the view model, which publishes new
 * entries. Both download paths run in this composable's coroutine scope and share the progress and
 * showProgress state, so a single progress dialog serves both.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import dk.bravotix.theoutskirtsplayer.utils.downloadAndInstallApk
import kotlinx.coroutines.launch

@Composable
fun FileBrowserScreen(
    viewModel: FileBrowserViewModel = viewModel(),
    onMp3ListChanged: ((List<Song>) -> Unit)? = null
) {
    // collectAsState recomposes the screen on every emission from these view model flows.
    val entries by viewModel.entries.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val currentPath by viewModel.currentPath.collectAsState()
    val context = LocalContext.current
    // Coroutines launched here are tied to this composable and are cancelled when it leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Directories are always shown; update APKs only when their build number is above the installed build (5)
    val filteredEntries = remember(entries) {
        entries.filter {
            when (it) {
                is DirectoryEntry -> true
                is ApkEntry -> {
                    // Example: "TheOutskirtsPlayer-build-7.apk" gives 7 and is kept. A name that
                    // does not match, or digits too large for an Int, fall back to 0 and are
                    // hidden. find matches anywhere in the name, so a prefix before the pattern is
                    // allowed.
                    val buildNumber = Regex("TheOutskirtsPlayer-build-(\\d+)\\.apk")
                        .find(it.name)
                        ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                    buildNumber > 5
                }
                else -> false
            }
        }
    }
    // Recomputed only when entries change, and each URL is resolved through getFullUrl before it
    // becomes a Song.
    val mp3List = remember(entries) {
        entries.filterIsInstance<Mp3Entry>().map { Song(it.name, viewModel.getFullUrl(it.url)) }
    }
    // Runs on first composition, even for an empty list, and again whenever the new list is not
    // equal to the previous one.
    LaunchedEffect(mp3List) {
        onMp3ListChanged?.invoke(mp3List)
    }

    var showUpdateDialog by remember { mutableStateOf(false) }
    // Starts at the same value as currentBuild, so the dialog offers no download until a fetch
    // returns a higher number.
    var latestBuild by remember { mutableStateOf(5) }
    var latestApkUrl by remember { mutableStateOf<String?>(null) }
    var showProgress by remember { mutableStateOf(false) }
    // A fraction from 0 to 1 that is written by the onProgress callback of whichever download is
    // running.
    var progress by remember { mutableStateOf(0f) }
    var showPermissionDialog by remember { mutableStateOf(false) }

    Column {
        Button(
            onClick = {
                coroutineScope.launch {
                    // The dialog opens only after this suspending call returns, so nothing is
                    // shown while the fetch is in progress.
                    val (build, apkUrl) = fetchLatestApkInfo("stable")
                    latestBuild = build
                    latestApkUrl = apkUrl
                    showUpdateDialog = true
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            Text("Tjek for opdateringer")
        }

        if (showUpdateDialog) {
            // The 5 passed here must match the filter threshold and the initial latestBuild;
            // changing one without the others makes them disagree.
            UpdateCheckDialog(
                show = showUpdateDialog,
                onDismiss = { showUpdateDialog = false },
                currentBuild = 5,
                latestBuild = latestBuild,
                latestApkUrl = latestApkUrl,
                onDownload = { apkUrl ->
                    coroutineScope.launch {
                        // progress is reset before each download so the dialog does not start at
                        // the previous run's value.
                        showProgress = true
                        progress = 0f
                        downloadAndInstallApk(
                            apkUrl,
                            context,
                            onProgress = { progress = it }
                        )
                        showProgress = false
                    }
                }
            )
        }

        if (showProgress) {
            // Empty onDismissRequest and buttons mean the user cannot close this dialog; it
            // disappears only when showProgress is cleared after the download call returns.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                dismissButton = {},
                title = { Text("Downloader opdatering") },
                text = {
                    Column {
                        LinearProgressIndicator(progress = progress)
                        Spacer(modifier = Modifier.height(8.dp))
                        // toInt truncates, so a progress of 0.456 shows "Download: 45%".
                        Text("Download: ${(progress * 100).toInt()}%")
                    }
                }
            )
        }

        if (showPermissionDialog) {
            AlertDialog(
                onDismissRequest = { showPermissionDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${context.packageName}")
                                )
                            )
                        }
                        showPermissionDialog = false
                    }) {
                        Text("Åbn indstillinger")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showPermissionDialog = false }) {
                        Text("Annuller")
                    }
                },
                title = { Text("Tilladelse påkrævet") },
                text = { Text("Tillad installation af apps fra denne kilde for at installere opdateringen.") }
            )
        }

        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An empty currentPath means the root folder, so the return button appears only
                // inside a subfolder.
                if (currentPath.isNotEmpty()) {
                    Button(onClick = { viewModel.goToRoot() }) {
                        Text("Til rod-mappe")
                    }
                } else {
                    Text(
                        "Rod-mappe",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            // While loading, the spinner replaces the whole list, so old entries cannot be tapped.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // filteredEntries holds only folders and APKs above the threshold, so the else
                    // branch below draws nothing.
                    items(filteredEntries) { entry ->
                        when (entry) {
                            is DirectoryEntry -> Button(
                                onClick = { viewModel.goToDirectory(entry.url) },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(entry.name)
                            }
                            is ApkEntry -> Button(
                                onClick = {
                                    coroutineScope.launch {
                                        showProgress = true
                                        progress = 0f
                                        downloadAndInstallApk(
                                            viewModel.getFullUrl(entry.url),
                                            context,
                                            onProgress = { progress = it }
                                        )
                                        showProgress = false
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(entry.name)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}


/**
 * Draws a modal card that compares two build numbers and offers a download. It keeps no state of
 * its own: closing and downloading are left to the caller's callbacks. If show is false, nothing
 * is drawn.
 */
@Composable
fun UpdateCheckDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    currentBuild: Int,
    latestBuild: Int,
    latestApkUrl: String?,
    onDownload: (String) -> Unit
) {
    if (show) {
        Dialog(onDismissRequest = onDismiss) {
            // The card takes 95% of the width and 35% of the height the dialog window allows.
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .fillMaxHeight(0.35f),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Nuværende build: $currentBuild")
                    Text("Nyeste build: $latestBuild")
                    // Example: current 5 and latest 6 with a URL shows the button. Latest 6 with a
                    // null URL, or latest 5, shows the up-to-date text instead.
                    if (latestBuild > currentBuild && latestApkUrl != null) {
                        // Pressing download leaves this dialog open, and the caller's progress
                        // dialog appears over it.
                        Button(onClick = { onDownload(latestApkUrl) }) {
                            Text("Download opdatering")
                        }
                    } else {
                        Text("Du har den nyeste version")
                    }
                    // Pressing this calls onDismiss; the dialog closes only if the caller then
                    // passes show as false.
                    TextButton(onClick = onDismiss) {
                        Text("Luk")
                    }
                }
            }
        }
    }
}
