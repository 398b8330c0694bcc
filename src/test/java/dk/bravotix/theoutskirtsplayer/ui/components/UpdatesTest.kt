/*
 * Exercises the update paths under Robolectric: the branch-aware update check, the build-list
 * fetch, and three APK downloads whose results are checked on disk and in the activities they
 * start. Every call into the app runs through background. That helper keeps the paused main looper
 * turning while an IO coroutine works, so anything the code posts to Dispatchers.Main actually
 * runs. In buildsDownloadAndInstall the build lists fetched first feed every later download, so
 * those steps must stay in that order.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import dk.bravotix.theoutskirtsplayer.StandIn
import dk.bravotix.theoutskirtsplayer.utils.BuildInfo
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.downloadAndInstallApk
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The development branch's update check and the two downloads, against the stand-in's App folders (SettingsJobsTest checks the rest from the menu). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class UpdatesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        StandIn.ensureStarted()
        StringManager.setLanguage(context, "en")
    }

    /** Runs off the main thread while the main looper turns (the code hops to Dispatchers.Main). */
    private fun <T> background(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Idling runs whatever the block has posted to the main thread so far, and the 10 ms sleep
        // leaves the IO thread time to go on between passes.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // await rethrows an exception thrown inside the block, so a failing call fails the test
        // here instead of being lost in the IO scope; runBlocking is there only because await
        // suspends.
        return runBlocking { job.await() }
    }

    @Test
    fun developmentBranchOffersTheNewestDevelopmentBuild() {
        // These are the four states checkForUpdates writes into; the test asserts latest, show and
        // checking, and leaves url unchecked.
        val checking = mutableStateOf(false)
        // Starting at 32 makes the expected 34 a visible change that only the check can have
        // written.
        val latest = mutableStateOf(32)
        val url = mutableStateOf<String?>(null)
        val show = mutableStateOf(false)
        // the development branch also looks at the Dev folder
        background {
            // Both calls share one block, so the preference is saved before the check begins.
            saveBranchPreference(context, "development")
            checkForUpdates(context, checking, latest, url, show)
        }
        // The check must report 34 as the newest build, offer it (show true), and clear its busy
        // flag again when it ends.
        assertEquals(34, latest.value)
        assertTrue(show.value)
        assertFalse(checking.value)
        background { saveBranchPreference(context, "stable") }
    }

    @Test
    fun buildsDownloadAndInstall() {
        // fetchBuilds fills these lists, and the later steps read index 0 of stable and old, so
        // both must come back non-empty or the test stops with an IndexOutOfBoundsException.
        val stable = mutableStateOf(emptyList<BuildInfo>())
        val dev = mutableStateOf(emptyList<BuildInfo>())
        val old = mutableStateOf(emptyList<BuildInfo>())
        val show = mutableStateOf(false)
        val loading = mutableStateOf(true)
        background { fetchBuilds(context, stable, dev, old, show, loading) }

        // the settings' update: the APK into the cache, then the installer through the FileProvider
        val visible = mutableStateOf(false)
        val progress = mutableStateOf(0f)
        background { ApkUpdater(context, visible, progress, stable.value[0].url).run() }
        // Comparing the file length with the size the build list reported checks that the whole
        // file arrived, not merely that the file exists.
        assertEquals(stable.value[0].size, File(context.cacheDir, "update.apk").length())
        assertEquals(1f, progress.value)
        assertFalse(visible.value)
        // nextStartedActivity removes and returns the oldest recorded start, so the installer
        // intent has to be the first activity this test started.
        val install = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // A content scheme rather than file means the APK reaches the installer as a FileProvider
        // uri.
        assertEquals("content", install.data!!.scheme)

        // a build picked in the list
        var dismissed = false
        background { downloadBuild(old.value[0], context, { dismissed = true }, progress, mutableStateOf(true), mutableStateOf(true)) }
        assertTrue(dismissed)
        assertEquals(old.value[0].size, File(context.cacheDir, "TheOutskirtsPlayer-update.apk").length())
        // This takes the next recorded start after the one consumed above, so it is the intent
        // downloadBuild started.
        assertEquals(Intent.ACTION_VIEW, shadowOf(context).nextStartedActivity.action)

        // cancelled during the transfer (the progress bar's cancel): the partial file goes and the dialog hears of it
        var cancelled = false
        // This uses launch rather than background because the job must reach its own Job, so that
        // the third argument can cancel this very coroutine while the transfer runs.
        val download = CoroutineScope(Dispatchers.IO).launch {
            val self = coroutineContext.job
            downloadAndInstallApk(old.value[0].url, context, { self.cancel() }, { cancelled = true })
        }
        // This is the same looper loop as background; the extra idle afterwards runs work posted
        // just before the job completed, so the cancellation notice is delivered before the
        // assertions.
        while (!download.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled)
        // downloadBuild wrote this same file in full just before, so the cancel path has to remove
        // it, not merely leave it unfinished.
        assertFalse(File(context.cacheDir, "TheOutskirtsPlayer-update.apk").exists())
    }
}
