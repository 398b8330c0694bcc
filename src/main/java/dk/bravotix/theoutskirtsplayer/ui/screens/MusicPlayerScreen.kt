/*
 * Composes the main screen from MusicPlayerViewModel state. It collects the view model's flows as
 * Compose state, keeps the tab, dialog and player-height choices in local state, and turns user
 * actions into view model calls or launched tasks. The player card's height is animated from three
 * sources: the settings pane, the maximized flag and the user's saved ratio. Next and previous
 * step through whichever list the selected tab shows. Dialogs the view model opens are shown by
 * reading its flags on each recomposition, and the update dialog is fed by a collector started
 * once.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dk.bravotix.theoutskirtsplayer.FeederFileBrowserScreen
import dk.bravotix.theoutskirtsplayer.FeederViewModel
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.ui.components.ApkUpdater
import dk.bravotix.theoutskirtsplayer.ui.components.CastDeviceDialog
import dk.bravotix.theoutskirtsplayer.ui.components.CheckForUpdateDialog
import dk.bravotix.theoutskirtsplayer.ui.components.NotificationDialog
import dk.bravotix.theoutskirtsplayer.ui.components.PlayerSection
import dk.bravotix.theoutskirtsplayer.ui.components.ServerFavoritesDialog
import dk.bravotix.theoutskirtsplayer.ui.components.SettingsMenu
import dk.bravotix.theoutskirtsplayer.ui.components.SongList
import dk.bravotix.theoutskirtsplayer.utils.KEY_PLAYER_HEIGHT
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.isTelevision
import dk.bravotix.theoutskirtsplayer.utils.readFloatSetting
import kotlinx.coroutines.launch

/**
 * The main screen: the player card on top, then the tabs Songs, Favorites and Folders or the
 * settings; the song-missing, update, Cast, notification and server-favourites dialogs and the
 * message overlay.
 */
@Composable
fun MusicPlayerScreen(viewModel: MusicPlayerViewModel) {
    // Used for the saved player height and the TV check, and passed into the playback, save and
    // update tasks.
    val context = LocalContext.current
    // Tied to this composition, so playback, save and download jobs launched in it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each collectAsState subscribes for as long as the screen is composed and recomposes it when
    // the flow emits.
    val songs by viewModel.songs.collectAsState()
    val sortedSongs by viewModel.sortedSongs.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val currentSong by viewModel.currentSong.collectAsState()
    val hasLoadingError by viewModel.hasLoadingError.collectAsState()
    val loadingErrorMessage by viewModel.loadingErrorMessage.collectAsState()
    val showSortOptions by viewModel.showSortOptions.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()
    val messageText by viewModel.messageText.collectAsState()
    // The same instance FeederFileBrowserScreen takes; its path is the folder the Songs tab shows
    val currentFolder by viewModel<FeederViewModel>().currentPath.collectAsState()
    // 0 is Songs, 1 is Favorites and 2 is Folders, matching the tab order and the when branches
    // below.
    var selectedTab by remember { mutableIntStateOf(0) }
    var showSongMissingDialog by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }

    // The player's height: the user's size (saved), 80% after a double tap, 25% beside the settings
    val playerHeightRatio = remember { mutableStateOf(0.4f) }
    // Set by the player's double-tap handler, and cleared by any drag or by a double tap on a tab.
    // It overrides the saved ratio without changing it.
    var maximized by remember { mutableStateOf(false) }
    // Runs once. Until the saved value is read, the player uses the 0.4 default, and the animation
    // then slides to the saved value.
    LaunchedEffect(Unit) { playerHeightRatio.value = readFloatSetting(context, KEY_PLAYER_HEIGHT, 0.4f) }
    // Settings win over maximized, and maximized wins over the user's ratio. Changing any of them
    // animates the height over 300 ms. For example, with a saved 0.5, maximized true and settings
    // closed, the height goes to 0.8.
    val shownRatio by animateFloatAsState(
        if (showSettings) 0.25f else if (maximized) 0.8f else playerHeightRatio.value, tween(300), label = "playerHeight"
    )
    // The lowest height a drag can reach, so a TV keeps the player at 45% or more.
    val minRatio = if (context.isTelevision()) 0.45f else 0.25f
    // Window height in pixels, used to turn a drag distance into a fraction of the screen.
    val screenHeightPx = LocalWindowInfo.current.containerSize.height.toFloat()

    // The automatic update check (MainActivity) reaches the screen through the view model
    val latestBuild = remember { mutableIntStateOf(0) }
    // These states are handed to UpdateCheckCollector and ApkUpdater and read by the update dialog
    // and the download bar below.
    val latestApkUrl = remember { mutableStateOf("") }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val showDownloadProgress = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    // Started once with key Unit, so the collection lasts as long as the screen stays composed.
    LaunchedEffect(Unit) { viewModel.autoUpdateAvailable.collect(UpdateCheckCollector(latestBuild, latestApkUrl, showUpdateDialog)) }

    // Next and previous follow the list the user sees
    val displayedSongs = if (selectedTab == 1) favorites else sortedSongs
    // -1 when nothing plays or the playing song is not in the shown list. Next then starts at
    // index 0, and previous at the last song.
    val currentIndex = displayedSongs.indexOfFirst { it.url == currentSong?.url }
    // Songs marked missing open the explanatory dialog instead of playing.
    val onSongClick: (Song) -> Unit = { song ->
        if (song.missing) showSongMissingDialog = true else scope.launch { playSong(viewModel, song, context) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Next and previous wrap around: with 5 songs, next from index 4 goes to (4+1)%5 = 0,
            // and previous from index 0 goes to 4. Both do nothing on an empty list. A drag
            // changes only the saved ratio: delta 100 px on a 2000 px window lowers it by 0.05,
            // clamped to minRatio..0.8, and the value is saved when the drag ends. A double tap
            // maximizes when the shown height is at most 0.75, and otherwise clears maximized.
            PlayerSection(
                viewModel = viewModel,
                sizeFactor = shownRatio,
                onSeek = viewModel::seekTo,
                onPrevious = {
                    if (displayedSongs.isNotEmpty()) scope.launch { PrevSongTask(viewModel, displayedSongs, if (currentIndex > 0) currentIndex - 1 else displayedSongs.lastIndex, context)(this) }
                },
                onNext = {
                    if (displayedSongs.isNotEmpty()) scope.launch { NextSongTask(viewModel, displayedSongs, (currentIndex + 1) % displayedSongs.size, context)(this) }
                },
                onSettingsClick = { showSettings = true },
                // A drag upwards (positive) makes the player smaller
                onDrag = { delta ->
                    maximized = false
                    playerHeightRatio.value = (playerHeightRatio.value - delta / screenHeightPx).coerceIn(minRatio, 0.8f)
                },
                onDragEnd = { scope.launch { PlayerHeightStateSaver(context, playerHeightRatio)(this) } },
                modifier = Modifier.fillMaxWidth().fillMaxHeight(shownRatio)
                    .pointerInput(Unit, TapDoubleClickHandler { maximized = shownRatio <= 0.75f })
            )
            // The settings pane takes the tabs' place; a language change redraws the screen (MainActivity)
            if (showSettings) {
                // The pane fills the rest of the column, and return@Column skips the tab row and
                // tab content while it is open.
                SettingsMenu(viewModel, onLanguageChange = {}, onDismiss = { showSettings = false })
                return@Column
            }
            // A double tap on a tab clears maximized, which returns the player to the user's
            // height.
            TabRow(selectedTabIndex = selectedTab) {
                listOf("tab_songs", "tab_favorites", "tab_folders").forEachIndexed { index, key ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        modifier = Modifier.pointerInput(Unit, TapDoubleClickHandler { maximized = false }),
                        text = { Text(StringManager.getString(key)) }
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                // Songs shows the current folder's list with sorting and no move buttons, so its
                // two empty move callbacks are never called. Folders feeds the song list through
                // updateSongs and jumps to Songs when a folder is opened.
                when (selectedTab) {
                    0 -> SongList(
                        songs, sortedSongs, currentSong?.url, viewModel, onSongClick, {}, {},
                        showMoveButtons = false,
                        alwaysShowFavorite = true,
                        hasError = hasLoadingError,
                        loadErrorMessage = loadingErrorMessage,
                        onRetry = viewModel::reloadSongs,
                        currentFolder = currentFolder,
                        onGoToFolders = { selectedTab = 2 },
                        experimentalFeatures = showSortOptions,
                        sortOrder = sortOrder,
                        onSelectSortOrder = viewModel::setSortOrder,
                        onTriggerShuffle = viewModel::shuffleRandomOrder
                    )
                    // Favorites passes the list as both list arguments and moves an item one place
                    // up (i to i-1) or down (i to i+1). The ends of the list are left to
                    // moveFavoriteSong.
                    1 -> SongList(
                        favorites, favorites, currentSong?.url, viewModel, onSongClick,
                        { i -> viewModel.moveFavoriteSong(i, i - 1) }, { i -> viewModel.moveFavoriteSong(i, i + 1) }
                    )
                    else -> FeederFileBrowserScreen(
                        onMp3ListChanged = viewModel::updateSongs,
                        onDirectoryOpened = { selectedTab = 0 },
                        onSongSelected = onSongClick,
                        deviceId = viewModel.getDeviceId()
                    )
                }
            }
        }

        // Local state only: dismissing and OK both just clear the flag.
        if (showSongMissingDialog) {
            AlertDialog(
                onDismissRequest = { showSongMissingDialog = false },
                confirmButton = { TextButton(onClick = { showSongMissingDialog = false }, content = okButtonLabel) },
                title = songMissingDialogTitle,
                text = { Text(StringManager.getString("song_missing_dialog_message")) }
            )
        }
        // Dismissing also clears the view model's flag. Choosing download hides the dialog and
        // starts ApkUpdater in this screen's scope, which drives the progress states read further
        // down.
        CheckForUpdateDialog(
            show = showUpdateDialog.value,
            onDismiss = {
                showUpdateDialog.value = false
                viewModel.clearAutoUpdateAvailable()
            },
            currentBuild = 32,
            latestBuild = latestBuild.intValue,
            downloadUrl = latestApkUrl.value,
            onDownload = { url ->
                showUpdateDialog.value = false
                scope.launch { ApkUpdater(context, showDownloadProgress, downloadProgress, url).run() }
            }
        )
        // The dialogs the view model opens: Cast devices, server notifications, server favourites
        if (viewModel.showCastDialog.collectAsState().value) {
            // The initialization error, when present, is shown instead of the scanning error.
            // Selecting a device passes the playback position read at that moment.
            CastDeviceDialog(
                devices = viewModel.availableCastDevices.collectAsState().value,
                connectedDevice = viewModel.connectedCastDevice.collectAsState().value,
                isScanning = viewModel.isCastScanning.collectAsState().value,
                isWifiConnected = viewModel.isWifiConnected.collectAsState().value,
                error = viewModel.castInitializationError.collectAsState().value ?: viewModel.castScanningError.collectAsState().value,
                onDeviceSelected = { viewModel.connectToCastDevice(it, viewModel.currentPosition.value) },
                onDisconnect = viewModel::disconnectFromCast,
                onRescan = viewModel::startCastDeviceScan,
                onReset = viewModel::resetCastSystem,
                onDismiss = viewModel::closeCastDialog
            )
        }
        // The arguments follow NotificationDialog's order: list, dismiss, mark one, mark all,
        // delete, reply.
        if (viewModel.showNotificationDialog.collectAsState().value) {
            NotificationDialog(
                viewModel.notifications.collectAsState().value, viewModel::closeNotificationDialog,
                viewModel::markNotificationAsRead, viewModel::markAllNotificationsAsRead,
                viewModel::deleteNotification, viewModel::replyToComment
            )
        }
        // The dismiss callback also runs after load or clear, because the dialog calls it after
        // each action.
        if (viewModel.showServerFavoritesDialog.collectAsState().value) {
            ServerFavoritesDialog(
                viewModel.serverFavoritesCount.collectAsState().value, viewModel::loadFavoritesFromServer,
                viewModel::clearServerFavorites, viewModel::closeServerFavoritesDialog
            )
        }
        // Drawn after the column inside the Box, so the bar lies across the top of the player
        // while a download runs.
        if (showDownloadProgress.value) {
            LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
        }
        // The message overlay (viewModel.showMessage), gone after 3 seconds
        messageText?.let {
            // Aligned to the bottom centre of the Box over the tab content, in inverse colours so
            // it stands out.
            Surface(
                Modifier.align(Alignment.BottomCenter).padding(24.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.inverseSurface
            ) {
                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
            }
        }
    }
}
