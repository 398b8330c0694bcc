/*
 * Builds the app's settings pane in Compose: a tab row, a scrolling column of switches and
 * buttons, the visualizer menu for the second tab, and a set of dialogs. Each dialog is opened by
 * a state flag that a button sets, and closed by clearing that flag. Most switches write straight
 * into state holders owned by MainActivity, update the view model where it keeps its own copy, and
 * then save the value in a coroutine, so the screen shows the change before the save finishes.
 * Slower work such as update checks, build lists, alias sync and APK downloads goes to helpers
 * that receive the state holders driving the matching button or dialog. Clearing data and
 * restarting both end by relaunching MainActivity in a fresh task, and ChangelogItem draws one
 * entry of the changelog list.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.datastore.preferences.core.edit

import dk.bravotix.theoutskirtsplayer.AutoPlaySync
import dk.bravotix.theoutskirtsplayer.DarkThemeSaver
import dk.bravotix.theoutskirtsplayer.MainActivity
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.R
import dk.bravotix.theoutskirtsplayer.clearAppDataPreferences
import dk.bravotix.theoutskirtsplayer.clearAppDataWithFavoritesOptionPreferences
import dk.bravotix.theoutskirtsplayer.data.ChangelogDataDanish
import dk.bravotix.theoutskirtsplayer.data.ChangelogDataEnglish
import dk.bravotix.theoutskirtsplayer.initNewTracksBaseline
import dk.bravotix.theoutskirtsplayer.resetBaseline
import dk.bravotix.theoutskirtsplayer.saveAutoUpdateCheckSetting
import dk.bravotix.theoutskirtsplayer.saveAutoplaySetting
import dk.bravotix.theoutskirtsplayer.saveExperimentalFeaturesSetting
import dk.bravotix.theoutskirtsplayer.ui.screens.StatsScreen
import dk.bravotix.theoutskirtsplayer.utils.BuildInfo
import dk.bravotix.theoutskirtsplayer.utils.KEY_BRANCH_PREFERENCE
import dk.bravotix.theoutskirtsplayer.utils.KEY_DEVICE_ALIAS
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.getDataStore
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting

import kotlinx.coroutines.launch

/**
 * Tint is Color.Unspecified so the flag drawable keeps its own colours instead of being recoloured
 * like a monochrome icon; the English flag below does the same.
 */
private val languageDanishFlagIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_flag_denmark),
        contentDescription = StringManager.getString("language_danish"),
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
    )
}

private val languageEnglishFlagIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_flag_uk),
        contentDescription = StringManager.getString("language_english"),
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
    )
}

/**
 * The button content lambdas take a RowScope receiver because that is the type of the content slot
 * of Button, OutlinedButton and TextButton, so they can be passed directly as content.
 */
private val resetNewTracksBaselineText: @Composable RowScope.() -> Unit = {
    Text(
        text = StringManager.getString("reset_new_tracks_baseline"),
        style = MaterialTheme.typography.bodySmall
    )
}

private val clearDataButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("clear_data"))
}

private val restartAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("restart_app"))
}

private val exitAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("exit_app"))
}

private val viewChangelogButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("view_changelog"))
}

private val clearDataLocalOnlyText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("clear_data_local_only"))
}

private val clearDataAndServerText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("clear_data_and_server"))
}

private val clearDataCancelText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("clear_data_cancel"))
}

private val clearDataWithFavoritesTitle: @Composable () -> Unit = {
    Text(StringManager.getString("clear_data_with_favorites_title"))
}

private val clearDataWithFavoritesMessage: @Composable () -> Unit = {
    Text(StringManager.getString("clear_data_with_favorites_message"))
}

private val downloadUpdateText: @Composable RowScope.() -> Unit = {
    Text(
        text = StringManager.getString("download_update"),
        textAlign = TextAlign.Center
    )
}

private val cancelCenteredText: @Composable RowScope.() -> Unit = {
    Text(
        text = StringManager.getString("cancel"),
        textAlign = TextAlign.Center
    )
}

private val updateDialogTitle: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("update_dialog_title"),
        textAlign = TextAlign.Center
    )
}

/**
 * Renders nothing; fills both button slots of the download progress dialog, which has no buttons.
 */
private val noButton: @Composable () -> Unit = { }

private val downloadingApkText: @Composable () -> Unit = {
    Text(text = StringManager.getString("downloading_apk"))
}

private val okButtonText: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("ok"))
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("cancel"))
}

private val branchPreferenceDialogTitle: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("branch_preference_dialog_title"),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
}

/**
 * Drawn at 80% opacity of onSurface so the notice reads as secondary to the radio options above
 * it; it is only shown while development is selected.
 */
private val branchExperimentalNotice: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("branch_experimental_notice"),
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        style = MaterialTheme.typography.bodySmall
    )
}

private val okDialogButtonText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("ok"))
}

private val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("cancel"))
}

private val deviceAliasSettingText: @Composable () -> Unit = {
    Text(StringManager.getString("device_alias_setting"))
}

private val deviceAliasOptionalText: @Composable () -> Unit = {
    Text(StringManager.getString("device_alias_optional"))
}

private val deviceAliasHintText: @Composable () -> Unit = {
    Text(StringManager.getString("device_alias_hint"))
}

private val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = StringManager.getString("close"),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * White-on-primary label placed inside the rounded Surface that ChangelogItem draws for the newest
 * entry.
 */
private val latestBadgeText: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("latest"),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The settings pane below the player card, with the tabs General and Visualizer; Back closes it.
 * The switches show the activity's setting states (loadSettingsState fills them) and save them
 * through the activity's helpers. The statistics screen takes the pane's place while it is open.
 */
@Composable
fun SettingsMenu(viewModel: MusicPlayerViewModel, onLanguageChange: (String) -> Unit, onDismiss: () -> Unit) {
    // The cast below requires this pane to be hosted by MainActivity; any other context throws
    // ClassCastException before anything is drawn.
    val context = LocalContext.current
    val activity = context as MainActivity
    // These are the activity's own state holders, read and written through .value, so a write here
    // changes the object the activity holds, not a local copy.
    val isDarkTheme = activity.isDarkTheme
    val autoPlay = activity.autoPlay
    val experimentalFeatures = activity.experimentalFeatures
    val autoUpdateCheck = activity.autoUpdateCheck
    val notifyNewTracks = activity.notifyNewTracks
    val scope = rememberCoroutineScope()
    // Holds 0 for General and 1 for Visualizer; it never holds 2, because the Back tab calls
    // onDismiss instead of selecting itself.
    var selectedTab by remember { mutableIntStateOf(0) }
    var showStats by remember { mutableStateOf(false) }
    var showChangelog by remember { mutableStateOf(false) }
    var showBranchDialog by remember { mutableStateOf(false) }
    var showClearDataDialog by remember { mutableStateOf(false) }
    // Seeded once from StringManager and passed to the language helpers; the changelog dialog
    // reads it to choose between the Danish and English entries.
    val currentLanguage = remember { mutableStateOf(StringManager.currentLanguage) }
    val isCheckingForUpdates = remember { mutableStateOf(false) }
    // Starts at 32, the same build number printed in the app info line and the update dialog, so
    // before any check has run the two builds shown are equal.
    val latestBuild = remember { mutableStateOf(32) }
    val latestApkUrl = remember { mutableStateOf<String?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val showDownloadProgress = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0f) }
    val stableBuilds = remember { mutableStateOf(emptyList<BuildInfo>()) }
    val devBuilds = remember { mutableStateOf(emptyList<BuildInfo>()) }
    val oldBuilds = remember { mutableStateOf(emptyList<BuildInfo>()) }
    val showBuildSelectionDialog = remember { mutableStateOf(false) }
    val isLoadingBuilds = remember { mutableStateOf(false) }
    // Defaults stay in place until the LaunchedEffect below has read the saved values.
    val branch = remember { mutableStateOf("stable") }
    val deviceAlias = remember { mutableStateOf("") }
    val showDeviceAliasDialog = remember { mutableStateOf(false) }
    val isCheckingNewTracks = remember { mutableStateOf(false) }
    val showSortOptions by viewModel.showSortOptions.collectAsState()

    // Keyed on Unit, so it runs once each time the pane enters composition. Until it finishes the
    // defaults are visible; for example, the branch button briefly reads stable even when
    // development was saved.
    LaunchedEffect(Unit) {
        branch.value = readStringSetting(context, KEY_BRANCH_PREFERENCE, "stable")
        deviceAlias.value = readStringSetting(context, KEY_DEVICE_ALIAS, "")
    }

    // The statistics screen replaces everything below, including the visualizer menu and any open
    // dialog. The remember calls above still run on each composition, so closing statistics
    // returns to the same tab and flags.
    if (showStats) {
        StatsScreen(onBack = { showStats = false })
        return
    }

    // A new task in place of this one: the activity and its view model start again from the saved settings.
    val restartApp = {
        activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTab) {
            // The list position doubles as the tab index, so the Back entry must stay third for
            // the i == 2 check to match it.
            listOf("settings_tab_general", "settings_tab_visualizer", "settings_tab_back").forEachIndexed { i, key ->
                Tab(selected = selectedTab == i, onClick = { if (i == 2) onDismiss() else selectedTab = i }, text = { Text(StringManager.getString(key)) })
            }
        }
        // This column is composed whatever selectedTab holds; choosing tab 1 only changes the
        // showMenu flag passed to VisualizerMenu further down.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SettingsHeader("appearance")
            // The state is flipped first so the theme changes at once; DarkThemeSaver then runs in
            // a coroutine.
            SettingSwitch("dark_theme", "theme_desc", isDarkTheme.value) {
                isDarkTheme.value = it
                scope.launch { DarkThemeSaver(activity, it).run() }
            }
            SettingsHeader("language")
            Row {
                // The language helpers get currentLanguage and the onLanguageChange callback; the
                // two buttons differ only in which helper they launch.
                IconButton(onClick = { scope.launch { applyDanishLanguage(context, onLanguageChange, currentLanguage) } }, content = languageDanishFlagIcon)
                IconButton(onClick = { scope.launch { applyEnglishLanguage(context, onLanguageChange, currentLanguage) } }, content = languageEnglishFlagIcon)
            }
            SettingsHeader("playback")
            // Order matters here: the shared state and the view model change at once, and inside
            // the coroutine the setting is saved before AutoPlaySync runs with the same autoPlay
            // holder.
            SettingSwitch("autoplay", "autoplay_desc", autoPlay.value) {
                autoPlay.value = it
                viewModel.setAutoPlayEnabled(it)
                scope.launch {
                    saveAutoplaySetting(activity, it)
                    AutoPlaySync(activity, autoPlay).run()
                }
            }
            // There is no local write: the switch moves only when the view model's showSortOptions
            // flow emits the new value.
            SettingSwitch("show_sort_options", "show_sort_options_desc", showSortOptions, viewModel::setShowSortOptions)
            // The switch writes the activity state, tells the view model and saves the value; the
            // same flag also controls the new-tracks block and the branch button below.
            SettingSwitch("experimental_features", "experimental_features_desc", experimentalFeatures.value) {
                experimentalFeatures.value = it
                viewModel.setExperimentalFeaturesEnabled(it)
                scope.launch { saveExperimentalFeaturesSetting(activity, it) }
            }
            // Turning experimental features off hides the new-tracks controls but leaves
            // notifyNewTracks at its last value.
            if (experimentalFeatures.value) {
                SettingSwitch("notify_new_tracks", "notify_new_tracks_desc", notifyNewTracks.value) {
                    // The old value is captured before it is overwritten so initNewTracksBaseline
                    // can tell which way the switch moved, for example off to on rather than on to
                    // on. Notification checks are rescheduled only after the baseline call
                    // returns.
                    val wasEnabled = notifyNewTracks.value
                    notifyNewTracks.value = it
                    scope.launch {
                        initNewTracksBaseline(activity, it, wasEnabled, viewModel)
                        activity.notificationScheduler.scheduleNotificationChecks()
                    }
                }
                if (notifyNewTracks.value) {
                    // The flag is set synchronously, so the button disables on the first tap. The
                    // callback picks the message: failure gives the failure text, a count of 0
                    // gives the "none found" text, and for example a count of 3 gives
                    // getNewTracksNotificationText(3).
                    OutlinedButton(
                        onClick = {
                            isCheckingNewTracks.value = true
                            activity.notificationScheduler.triggerImmediateCheckWithCallback { success, count ->
                                viewModel.showMessage(
                                    if (!success) StringManager.getString("new_tracks_check_failed")
                                    else if (count == 0) StringManager.getString("no_new_tracks_found")
                                    else StringManager.getNewTracksNotificationText(count)
                                )
                            }
                            scope.launch { checkNewTracks(isCheckingNewTracks) }
                        },
                        enabled = !isCheckingNewTracks.value
                    ) {
                        Text(StringManager.getString(if (isCheckingNewTracks.value) "checking_new_tracks" else "check_new_tracks_now"))
                    }
                    // Launches resetBaseline with the activity and view model; this button shows
                    // only while new-track notifications are on.
                    TextButton(onClick = { scope.launch { resetBaseline(activity, viewModel) } }, content = resetNewTracksBaselineText)
                }
            }
            // Only flips and saves the setting; nothing in this pane schedules a check from it.
            SettingSwitch("auto_update_check", "auto_update_check_desc", autoUpdateCheck.value) {
                autoUpdateCheck.value = it
                scope.launch { saveAutoUpdateCheckSetting(activity, it) }
            }
            // checkForUpdates receives the checking flag, latest build, APK URL and dialog flag;
            // the button stays disabled, with its label switched, while isCheckingForUpdates is
            // true.
            OutlinedButton(
                onClick = { scope.launch { checkForUpdates(context, isCheckingForUpdates, latestBuild, latestApkUrl, showUpdateDialog) } },
                enabled = !isCheckingForUpdates.value
            ) {
                Text(StringManager.getString(if (isCheckingForUpdates.value) "checking_for_updates" else "check_for_updates"))
            }
            // isLoadingBuilds is set before the coroutine is launched, so a second tap cannot
            // start another fetch before the first one begins.
            OutlinedButton(
                onClick = {
                    isLoadingBuilds.value = true
                    scope.launch { fetchBuilds(context, stableBuilds, devBuilds, oldBuilds, showBuildSelectionDialog, isLoadingBuilds) }
                },
                enabled = !isLoadingBuilds.value
            ) {
                Text(StringManager.getString("select_build"))
            }
            if (experimentalFeatures.value) {
                OutlinedButton(onClick = { showBranchDialog = true }) {
                    // Only the exact value development shows the development label; any other
                    // stored value is labelled stable.
                    Text("${StringManager.getString("branch_preference")}: ${StringManager.getString(if (branch.value == "development") "branch_development" else "branch_stable")}")
                }
            }
            SettingsHeader("device_alias_setting")
            Text(StringManager.getString("device_alias_setting_desc"), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = { showDeviceAliasDialog.value = true }) {
                // ifBlank treats an empty or whitespace-only alias as unset and shows a dash
                // instead.
                Text(deviceAlias.value.ifBlank { "—" })
            }
            SettingsHeader("app_info")
            // Version and build are literal text here; the build must stay in step with the 32
            // used for latestBuild and in the update dialog.
            Text("${StringManager.getString("version")} 0.1.0.2, ${StringManager.getString("build")} 32")
            OutlinedButton(onClick = { showChangelog = true }, content = viewChangelogButtonContent)
            OutlinedButton(onClick = { showStats = true }) {
                Text(StringManager.getString("app_statistics"))
            }
            // The call is passed straight to the view model's resetCastSystem, with no
            // confirmation step.
            OutlinedButton(onClick = viewModel::resetCastSystem) {
                Text(StringManager.getString("reset_cast"))
            }
            // The button only opens the confirmation dialog; the error colour marks it as
            // destructive.
            Button(
                onClick = { showClearDataDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                content = clearDataButtonContent
            )
            OutlinedButton(onClick = restartApp, content = restartAppButtonContent)
            OutlinedButton(onClick = viewModel::closeApp, content = exitAppButtonContent)
        }
    }

    // These flows are collected on every composition, whichever tab is selected, so VisualizerMenu
    // always receives current values.
    val showVisualizer by viewModel.showVisualizer.collectAsState()
    val visualizerType by viewModel.visualizerType.collectAsState()
    val showCoverArtBackground by viewModel.showCoverArtBackground.collectAsState()
    val scrubberType by viewModel.scrubberType.collectAsState()
    val visualizerFps by viewModel.visualizerFps.collectAsState()
    // The menu is shown only while tab 1 is selected, and its own dismiss sends the pane back to
    // General instead of closing it.
    VisualizerMenu(
        showMenu = selectedTab == 1,
        onDismiss = { selectedTab = 0 },
        showVisualizer = showVisualizer,
        onToggleVisualizer = viewModel::toggleVisualizer,
        visualizerType = visualizerType,
        onVisualizerTypeChange = viewModel::setVisualizerType,
        showCoverArtBackground = showCoverArtBackground,
        onToggleCoverArtBackground = viewModel::toggleCoverArtBackground,
        scrubberType = scrubberType,
        onScrubberTypeChange = viewModel::setScrubberType,
        visualizerFps = visualizerFps,
        onVisualizerFpsChange = viewModel::setVisualizerFps,
        waveformGenerationMode = viewModel.waveformGenerationMode.collectAsState().value,
        onWaveformGenerationModeChange = viewModel::setWaveformGenerationMode
    )

    // Confirm always closes the dialog, but the download starts only when a URL was found; with a
    // null URL the tap just closes it.
    if (showUpdateDialog.value) {
        AlertDialog(
            onDismissRequest = { showUpdateDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showUpdateDialog.value = false
                        latestApkUrl.value?.let { scope.launch { ApkUpdater(context, showDownloadProgress, downloadProgress, it).run() } }
                    },
                    content = downloadUpdateText
                )
            },
            dismissButton = { TextButton(onClick = { showUpdateDialog.value = false }, content = cancelCenteredText) },
            title = updateDialogTitle,
            text = { Text("${StringManager.getString("current_build")}: 32\n${StringManager.getString("latest_build")}: ${latestBuild.value}") }
        )
    }
    // The empty onDismissRequest means Back and outside taps cannot close this dialog; it goes
    // away only when showDownloadProgress is cleared. The bar reads downloadProgress as a fraction
    // from 0 to 1.
    if (showDownloadProgress.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = noButton,
            dismissButton = noButton,
            title = downloadingApkText,
            text = { LinearProgressIndicator(progress = { downloadProgress.value }, modifier = Modifier.fillMaxWidth()) }
        )
    }
    // The three lists are passed in whatever state fetchBuilds left them; the callback only hides
    // the dialog.
    if (showBuildSelectionDialog.value) {
        BuildSelectionDialog(stableBuilds.value, devBuilds.value, oldBuilds.value) { showBuildSelectionDialog.value = false }
    }
    if (showDeviceAliasDialog.value) {
        // Because this remember sits inside the if, it is dropped when the dialog closes. Each
        // opening therefore starts from the saved alias, and edits from a cancelled session are
        // lost.
        var newAlias by remember { mutableStateOf(deviceAlias.value) }
        // OK trims the text, so "  Kitchen " becomes "Kitchen", and hands it to syncDeviceAlias
        // with the holders it needs. Closing after OK is left to that helper, while Cancel closes
        // directly.
        AlertDialog(
            onDismissRequest = { showDeviceAliasDialog.value = false },
            confirmButton = {
                TextButton(onClick = { scope.launch { syncDeviceAlias(context, newAlias.trim(), deviceAlias, showDeviceAliasDialog) } }, content = okButtonText)
            },
            dismissButton = { TextButton(onClick = { showDeviceAliasDialog.value = false }, content = cancelButtonText) },
            title = deviceAliasSettingText,
            text = {
                OutlinedTextField(
                    value = newAlias,
                    onValueChange = { newAlias = it },
                    label = deviceAliasOptionalText,
                    placeholder = deviceAliasHintText,
                    singleLine = true
                )
            }
        )
    }
    if (showBranchDialog) {
        // Like the alias text, this draft is reseeded from branch each time the dialog opens. Only
        // OK copies it back, saves it and closes the dialog; Cancel discards it.
        var selectedBranch by remember { mutableStateOf(branch.value) }
        AlertDialog(
            onDismissRequest = { showBranchDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        branch.value = selectedBranch
                        showBranchDialog = false
                        scope.launch { saveBranchPreference(context, selectedBranch) }
                    },
                    content = okDialogButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showBranchDialog = false }, content = cancelDialogButtonText) },
            title = branchPreferenceDialogTitle,
            text = {
                Column {
                    Text(StringManager.getString("branch_preference_dialog_message"))
                    // Each option builds its string key, so stable reads branch_stable_radio and
                    // development reads branch_development_radio. Both the whole row and the radio
                    // button set the same draft value.
                    listOf("stable", "development").forEach { option ->
                        Row(
                            Modifier.fillMaxWidth().selectable(selected = selectedBranch == option, onClick = { selectedBranch = option }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = selectedBranch == option, onClick = { selectedBranch = option })
                            Text(StringManager.getString("branch_${option}_radio"))
                        }
                    }
                    if (selectedBranch == "development") branchExperimentalNotice()
                }
            }
        )
    }
    if (showChangelog) {
        Dialog(onDismissRequest = { showChangelog = false }) {
            // Limited to 85% of the window height so a long changelog scrolls inside the dialog.
            Surface(Modifier.fillMaxHeight(0.85f), shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(StringManager.getString("changelog"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = { showChangelog = false }, content = closeIcon)
                    }
                    // Only the code da selects the Danish entries; every other language gets the
                    // English list.
                    val entries = if (currentLanguage.value == "da") ChangelogDataDanish.entries else ChangelogDataEnglish.entries
                    LazyColumn {
                        items(
                            entries.size,
                            ChangelogItemKey({ "${it.version}-${it.build}" }, entries),
                            ChangelogItemContentType(ChangelogNullContentType, entries)
                        ) { ChangelogItemContent(entries)(this, it) }
                    }
                }
            }
        }
    }
    // Both clearing paths restart the app last: finishing the activity ends this composition and
    // cancels the coroutine scope, so any step after restartApp might never run.
    if (showClearDataDialog) {
        AlertDialog(
            onDismissRequest = { showClearDataDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // This path clears preferences with the favorites option, then asks
                            // the view model to clear server favorites, and only then restarts.
                            context.getDataStore().edit { clearAppDataWithFavoritesOptionPreferences(it) }
                            viewModel.clearServerFavorites()
                            restartApp()
                        }
                    },
                    content = clearDataAndServerText
                )
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { showClearDataDialog = false }, content = clearDataCancelText)
                    // Local only: the preferences are cleared and the app restarts, with no server
                    // call.
                    TextButton(
                        onClick = {
                            scope.launch {
                                context.getDataStore().edit { clearAppDataPreferences(it) }
                                restartApp()
                            }
                        },
                        content = clearDataLocalOnlyText
                    )
                }
            },
            title = clearDataWithFavoritesTitle,
            text = clearDataWithFavoritesMessage
        )
    }
}

/**
 * Section title in the primary colour; the top padding adds to the column's 8 dp spacing to
 * separate one group from the next.
 */
@Composable
private fun SettingsHeader(key: String) {
    Text(
        text = StringManager.getString(key),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/**
 * A controlled switch: it shows checked and only reports taps, so it moves only when the caller
 * updates the state it passes in.
 */
@Composable
private fun SettingSwitch(titleKey: String, descriptionKey: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the text take all spare width, which pushes the switch to the row's end.
        Column(Modifier.weight(1f)) {
            Text(StringManager.getString(titleKey))
            Text(StringManager.getString(descriptionKey), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * One changelog entry: version and build, the "latest" badge on the newest, then its change lines.
 */
@Composable
fun ChangelogItem(version: String, build: String, features: List<String>, isLatest: Boolean) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$version (${StringManager.getString("build")} $build)", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // The badge is drawn only when isLatest is set; it is sized by the padded label it
                // contains.
                if (isLatest) Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primary, content = latestBadgeText)
            }
            // Each change line is its own Text with 4 dp above it, and an empty list leaves only
            // the header row.
            features.forEach { Text(it, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall) }
        }
    }
}
