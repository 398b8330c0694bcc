/*
 * Sets up the app's single activity and starts everything it depends on. It wraps the base context
 * in the chosen locale and builds the view model. It creates an ActivityTracker whose callbacks
 * read position, duration and Cast device from the bound MusicPlayerService. When the service
 * connects, the view model is attached, state is restored and auto-play syncing starts. Coroutines
 * in lifecycleScope load the settings into the Compose state fields, check for updates and keep
 * the view model, service and UI in step. Notification intents and volume keys pressed while
 * casting are routed to the same view model.
 */
package dk.bravotix.theoutskirtsplayer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dk.bravotix.theoutskirtsplayer.ui.components.RefreshableComposable
import dk.bravotix.theoutskirtsplayer.ui.components.SplashScreenWithProgress
import dk.bravotix.theoutskirtsplayer.ui.screens.MusicPlayerScreen
import dk.bravotix.theoutskirtsplayer.ui.theme.TheOUTSKIRTsPlayerTheme
import dk.bravotix.theoutskirtsplayer.utils.ActivityTracker
import dk.bravotix.theoutskirtsplayer.utils.KEY_BRANCH_PREFERENCE
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The start: locale, view model, activity tracker, the service binding, the settings and the
 * syncs to the service and the tracker, the update check; then the splash and MusicPlayerScreen.
 */
class MainActivity : ComponentActivity() {
    /**
     * Null until the service connection callback runs, so the tracker callbacks return null until
     * then.
     */
    var musicService: MusicPlayerService? = null
    /**
     * Set in onCreate. handleIntent and onKeyDown test it for null before use.
     */
    var musicPlayerViewModel: MusicPlayerViewModel? = null
    /**
     * Assigned first thing in onCreate and also published through activityTrackerInstance.
     * handleIntent and onDestroy use it, so they rely on onCreate having run.
     */
    lateinit var activityTracker: ActivityTracker
    lateinit var notificationScheduler: NewTracksNotificationScheduler
    /**
     * Bound in onCreate. Unbound when closing from the notification and again in onDestroy.
     */
    private lateinit var serviceConnection: MusicServiceConnection

    // Filled by loadSettingsState
    val isDarkTheme = mutableStateOf(true)
    /**
     * These defaults only hold until loadSettingsState overwrites them. autoPlay is handed to
     * AutoPlaySync as the state object itself, not as its current value.
     */
    val autoPlay = mutableStateOf(true)
    val experimentalFeatures = mutableStateOf(false)
    /**
     * Read only once, right after loadSettingsState, to decide whether the update check runs.
     */
    val autoUpdateCheck = mutableStateOf(true)
    val notifyNewTracks = mutableStateOf(false)

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext cannot suspend, and it must have the wrapped context before super
        // returns. runBlocking therefore blocks the main thread until attachBaseContextLocale
        // returns the locale-wrapped context.
        super.attachBaseContext(runBlocking { attachBaseContextLocale(newBase) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider returns the same instance across configuration changes. The factory
        // only adds the application.
        val vm = ViewModelProvider(this, MusicPlayerViewModel.Factory(application))[MusicPlayerViewModel::class.java]
        musicPlayerViewModel = vm
        activityTracker = ActivityTracker(TelemetryManager(this)).also { activityTrackerInstance = it }
        // The service's position and duration are divided by 1000 and truncated to whole units,
        // for example 95500 becomes 95.
        activityTracker.getCurrentPositionCallback = { musicService?.let { (it.currentPosition / 1000).toInt() } }
        activityTracker.getCurrentDurationCallback = { musicService?.let { (it.currentDuration / 1000).toInt() } }
        activityTracker.getCurrentCastDeviceCallback = { musicService?.connectedCastDeviceName }
        activityTracker.checkUnreadNotificationsCallback = { vm.loadNotifications() }
        // All callbacks are assigned before initialize, so anything it starts finds them already
        // set.
        activityTracker.initialize()
        notificationScheduler = NewTracksNotificationScheduler(this)

        // The order matters. musicService is set first, so the tracker callbacks and
        // attachViewModelToService can see it. State is restored before the view model is synced,
        // so the sync reflects the restored values. A new AutoPlaySync is launched every time this
        // callback fires.
        serviceConnection = MusicServiceConnection(this) { service ->
            musicService = service
            attachViewModelToService(this, vm)
            service.restoreStateIfNeeded()
            service.syncViewModelWithService()
            lifecycleScope.launch { AutoPlaySync(this@MainActivity, autoPlay).run() }
        }
        serviceConnection.bind()

        // The update check runs in the same coroutine, after loadSettingsState. This way
        // autoUpdateCheck holds the stored setting rather than its default of true.
        lifecycleScope.launch {
            loadSettingsState(this@MainActivity, isDarkTheme, autoPlay, experimentalFeatures, autoUpdateCheck, notifyNewTracks)
            if (autoUpdateCheck.value) {
                // If no branch preference is stored, the check uses "stable".
                val (build, url) = fetchLatestApkInfo(readStringSetting(this@MainActivity, KEY_BRANCH_PREFERENCE, "stable"))
                if (build > 32 && url != null) UpdateAvailableNotifier(this@MainActivity, build, url).run()
            }
        }
        // Each sync runs in its own coroutine in lifecycleScope. All of them are cancelled when
        // the activity is destroyed.
        lifecycleScope.launch { CurrentSongSync(vm, this@MainActivity).run() }
        lifecycleScope.launch { SongsBrowsingSync(vm, this@MainActivity).run() }
        lifecycleScope.launch { SortedSongsSync(vm, this@MainActivity).run() }
        lifecycleScope.launch { CastStatusSync(vm, this@MainActivity).run() }
        lifecycleScope.launch { observePlayingStatus(this@MainActivity, vm) }
        lifecycleScope.launch { vm.isCastConnected.collect(CastingStatusCollector(vm, this@MainActivity)) }

        // Notifications (Android 13+) and the microphone, which the visualizer needs
        val permissions = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested, under request code 1. The answer arrives
        // in onRequestPermissionsResult.
        if (permissions.isNotEmpty()) requestPermissions(permissions.toTypedArray(), 1)

        setContent {
            val showSplash = remember { mutableStateOf(true) }
            val splashStatus = remember { mutableStateOf("") }
            // Runs once when the content first composes. handleIntent is called only after
            // loadSplashData returns, so a PLAY_NEW_TRACKS launch intent acts on data that is
            // already loaded.
            LaunchedEffect(Unit) {
                loadSplashData(vm, splashStatus, showSplash)
                handleIntent(intent)
            }
            // isDarkTheme is read here, so changing the setting recomposes with the other theme.
            TheOUTSKIRTsPlayerTheme(darkTheme = isDarkTheme.value) {
                // A language change (StringManager) draws the screen anew in the new language
                if (showSplash.value) SplashScreenWithProgress(0f, splashStatus.value) else RefreshableComposable { MusicPlayerScreen(vm) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denied permission is enough to show the toast. An empty result, which comes
        // from a cancelled request, shows nothing.
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            Toast.makeText(this, StringManager.getString("permission_message"), Toast.LENGTH_LONG).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered while the activity already exists go through the same handler as the
        // launch intent.
        handleIntent(intent)
    }

    /**
     * CLOSE_APP comes from the service's notification, PLAY_NEW_TRACKS from the new-tracks
     * notification.
     */
    private fun handleIntent(intent: Intent?) {
        // A null intent, or any other action, does nothing.
        when (intent?.action) {
            "CLOSE_APP" -> {
                // The tracker is told about the close before the service is unbound.
                // finishAndRemoveTask then also drops the task from recents.
                activityTracker.onAppClosing()
                serviceConnection.unbind()
                finishAndRemoveTask()
            }
            "PLAY_NEW_TRACKS" -> musicPlayerViewModel?.navigateToLatestSongs()
        }
    }

    // The volume keys steer the Cast device while casting
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val vm = musicPlayerViewModel
        if (vm != null && vm.isCastConnected.value &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Returning true consumes the key, so the phone's own volume stays unchanged while
            // casting.
            vm.handleCastVolumeChange(if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 1 else -1)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The tracker is destroyed and the static reference cleared before super.onDestroy.
        activityTracker.destroy()
        activityTrackerInstance = null
        serviceConnection.unbind()
        super.onDestroy()
    }

    companion object {
        var activityTrackerInstance: ActivityTracker? = null
    }
}
