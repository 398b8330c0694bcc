package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program here: the stand-in server, then MainActivity under Robolectric, driven by
 * -Dsteps="wait 8; click Favorites; type Tone; back; shot target/app.png" (skipped without steps).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val steps = System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        assumeTrue(steps.isNotEmpty())
        val scenario = start()
        for (step in steps) {
            val (verb, arg) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            println("step: $step")
            when (verb) {
                "wait" -> idle(compose, arg.toDouble())
                "click" -> compose.onAllNodes((hasText(arg, substring = true) or hasContentDescription(arg)) and !hasSetTextAction()).onLast().performClick()
                "type" -> compose.onAllNodes(hasSetTextAction())[0].performTextInput(arg)
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "shot" -> scenario.onActivity {
                    val root = it.window.decorView.rootView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File(arg).absoluteFile.parentFile?.mkdirs()
                    File(arg).outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }
                else -> println("unknown step")
            }
            idle(compose, 0.5)
        }
        stop(scenario)
    }

    companion object {
        private lateinit var service: ServiceController<MusicPlayerService>

        /** The host's part: stand-in, MP3 decoder, WorkManager, the service behind bindService, then MainActivity. */
        fun start(): ActivityScenario<MainActivity> {
            StandIn.ensureStarted()
            Mp3Decoder.register()
            val app = ApplicationProvider.getApplicationContext<Application>()
            if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
            service = Robolectric.buildService(MusicPlayerService::class.java).create()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicPlayerService::class.java), service.get().onBind(Intent()))
            return ActivityScenario.launch(MainActivity::class.java)
        }

        /** Closes the activity, then the service with its media session. */
        fun stop(scenario: ActivityScenario<MainActivity>) {
            scenario.close()
            service.destroy()
        }

        /** Real time for the network threads; started-service intents go to the service; looper and clock run. */
        fun idle(compose: ComposeTestRule, seconds: Double) {
            val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            repeat((seconds * 10).toInt().coerceAtLeast(1)) {
                Thread.sleep(100)
                generateSequence { app.nextStartedService }.forEach { service.get().onStartCommand(it, 0, 0) }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.mainClock.advanceTimeBy(100)
            }
            compose.waitForIdle()
        }
    }
}
