/*
 * Drives MainActivity under Robolectric from a step script in the steps system property, and gives
 * the UI tests the helpers they share for starting, idling, finding, tapping and flipping. run
 * parses the steps and calls start. For each step it acts, idles half a second, prints any new
 * toast and stops early once the activity has closed; stop then tears everything down. The
 * companion holds the state every helper reads: the service controller, the scenario that idle may
 * replace with a new activity, and the test dispatcher that composeRule creates and runEffects
 * drains. composeRule must run before start or withEffects, since only it sets effects.
 */
package dk.bravotix.theoutskirtsplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Starts the program here: the stand-in server, then MainActivity under Robolectric (screen size in
 * robolectric.properties), driven by -Dsteps="wait 8; click Favorites; type Tone; back; shot target/app.png"
 * (skipped without steps). It prints each step and each toast the app shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * Built by composeRule, so effects is set before any step runs; the rule is empty because
     * start launches the activity itself through ActivityScenario.
     */
    @get:Rule val compose = composeRule()

    @Test
    fun run() {
        // Splits on semicolons, trims and drops blanks, so "wait 8; ;click Favorites" gives two
        // steps; a missing property gives no steps.
        val steps = System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        // With no steps the test is reported as skipped rather than failed, so an ordinary test
        // run passes over it.
        assumeTrue(steps.isNotEmpty())
        start()
        var toasts = 0
        for (step in steps) {
            // The appended empty element gives a one-word step such as "back" an empty arg instead
            // of an index failure; limit 2 keeps inner spaces, so "click Latest songs" gives verb
            // click and arg "Latest songs".
            val (verb, arg) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            println("step: $step")
            when (verb) {
                "wait" -> idle(compose, arg.toDouble())
                "click" -> tap(compose, arg)
                "switch" -> flip(compose, arg)
                "type" -> compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(arg)
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "texts" -> compose.onAllNodes(SemanticsMatcher("shown") { SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config }, useUnmergedTree = true)
                    .fetchSemanticsNodes().forEach { node ->
                        val config = node.config
                        // A node may carry several texts; content descriptions print in brackets
                        // to tell them from visible text.
                        config.getOrElse(SemanticsProperties.Text) { emptyList() }.forEach { println("  ${it.text}") }
                        config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.forEach { println("  [$it]") }
                    }
                "shot" -> scenario.onActivity {
                    // Draws the whole window's view tree into an ARGB bitmap of the root's size;
                    // NATIVE graphics mode makes the drawing produce real pixels.
                    val root = it.window.decorView.rootView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    // Creates the target's folders first, so a path into a folder that does not
                    // exist yet can still be written.
                    File(arg).absoluteFile.parentFile?.mkdirs()
                    File(arg).outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                }
                else -> println("unknown step")
            }
            // Every step gets half a second of looper, clock and real time, so its effects and any
            // toast appear before the next step starts.
            idle(compose, 0.5)
            // Compares against the count after the previous step, so only toasts new since then
            // print, and of several shown in one step only the latest.
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            // A back press or a close action can finish the activity, and later steps would then
            // have no activity to act on.
            if (closed()) break
        }
        if (closed()) println("the app has closed")
        stop()
    }

    companion object {
        /**
         * Set by start and read by idle and stop; calling either before start throws, as the
         * property is lateinit.
         */
        private lateinit var service: ServiceController<MusicPlayerService>
        /**
         * Assigned in composeRule; it is the dispatcher the compose rule runs the app's coroutines
         * on.
         */
        private lateinit var effects: TestDispatcher
        private val runEffects = object : IdlingResource {
            override fun getName() = "the app's effects"
            // Always reports idle, but first runs every task due now on the app's dispatcher, so
            // each idle check Espresso makes during a scroll also moves the queued effects
            // forward.
            override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        }

        /** The running activity (a restart of the app replaces it). */
        lateinit var scenario: ActivityScenario<MainActivity>

        /**
         * The compose rule of the launcher and the tests. The app's coroutines run on a StandardTestDispatcher, so they
         * resume on the main thread as on a device (the default, unconfined one resumes them on the IO thread that
         * ends a request, where a toast fails); the clock that [idle] advances runs them.
         */
        @OptIn(ExperimentalTestApi::class)
        fun composeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher().also { effects = it })

        /** The host's part: stand-in, MP3 decoder, WorkManager, the service behind bindService, then MainActivity. */
        fun start() {
            StandIn.ensureStarted()
            Mp3Decoder.register()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // WorkManager rejects a second initialize in the same process, so the check skips it
            // when an earlier start already did it.
            if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
            // The service is only created, never started or bound through the controller; its
            // binder comes from calling onBind directly.
            service = Robolectric.buildService(MusicPlayerService::class.java).create()
            // Robolectric answers bindService for this component with the given binder, so the
            // activity binds to the same service instance that idle hands started intents to; this
            // must precede the launch.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicPlayerService::class.java), service.get().onBind(Intent()))
            scenario = ActivityScenario.launch(MainActivity::class.java)
        }

        /** Closes the activity, then the service with its media session. */
        fun stop() {
            // Closing the activity first lets it unbind before the service is destroyed.
            scenario.close()
            service.destroy()
        }

        /** Whether the activity has finished; a finished one is destroyed, as on a device. */
        private fun closed(): Boolean {
            var finishing = false
            // onActivity is called only while the activity is not destroyed, since
            // ActivityScenario cannot reach a destroyed one.
            if (scenario.state != Lifecycle.State.DESTROYED) scenario.onActivity { finishing = it.isFinishing }
            // Robolectric leaves a finishing activity alive, so closing the scenario is what moves
            // it to DESTROYED.
            if (finishing) scenario.close()
            return scenario.state == Lifecycle.State.DESTROYED
        }

        /**
         * Real time for the network threads; started-service intents go to the service, and MainActivity's
         * intents to the running one (singleTop), or to a new one when they clear the task (other activities the
         * app starts, as the permission request or the installer, are printed); looper and clock run.
         */
        fun idle(compose: ComposeTestRule, seconds: Double) {
            val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
            // Ten rounds per second, at least one: 0.25 s gives two rounds after the fraction is
            // cut, and 0 still gives one.
            repeat((seconds * 10).toInt().coerceAtLeast(1)) {
                // Real sleep lets background network and player threads progress, which advancing
                // the paused looper does not do.
                Thread.sleep(100)
                // Robolectric only records startService calls; each queued intent goes to the one
                // service here, with flags and start id 0.
                generateSequence { app.nextStartedService }.forEach { service.get().onStartCommand(it, 0, 0) }
                generateSequence { app.nextStartedActivity }.forEach { intent ->
                    when {
                        // Any other activity is only printed, never launched.
                        intent.component?.className != MainActivity::class.java.name -> println("started: $intent")
                        // A CLEAR_TASK intent for MainActivity replaces the scenario with a fresh
                        // activity, which is why scenario is a var that callers must re-read after
                        // idling.
                        intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 -> {
                            scenario.close()
                            scenario = ActivityScenario.launch(intent)
                        }
                        // Otherwise the intent reaches the current activity through onNewIntent,
                        // as singleTop delivery would; once the activity has closed, the intent is
                        // dropped.
                        !closed() -> scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
                    }
                }
                // Looper time and the compose clock advance in step, so main-thread messages and
                // Compose frames see the same 100 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.mainClock.advanceTimeBy(100)
            }
            // Skipped once the activity has closed, since no activity is left to wait on.
            if (!closed()) compose.waitForIdle()
        }

        /** The shown nodes with the whole [text] (or content description), else those with a part of it; each text's own node. */
        private fun find(compose: ComposeTestRule, text: String): SemanticsNodeInteractionCollection {
            // Text fields are excluded, so after typing a word into a field, tapping that word
            // hits the matching label rather than the field.
            fun nodes(part: Boolean) = compose.onAllNodes(
                (hasText(text, substring = part) or hasContentDescription(text, substring = part)) and !hasSetTextAction(), useUnmergedTree = true)
            // Exact matches win: with labels "Jazz" and "Jazz Live", find("Jazz") returns only the
            // first; substring matches count only when nothing matches exactly.
            return nodes(false).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: nodes(true)
        }

        /** Taps [text] (the last match), scrolled into view as a user would. */
        fun tap(compose: ComposeTestRule, text: String) = find(compose, text).onLast().scrolled().performClick()

        /** The switch nearest the row of the label [text], in the label's own window. */
        fun switchOf(compose: ComposeTestRule, text: String): SemanticsNodeInteraction {
            // Bounds are read after scrolling, so the distances compare positions as they are now
            // laid out.
            val row = find(compose, text).onFirst().scrolled().fetchSemanticsNode().boundsInRoot
            // Only switches under a root that also holds the label, so a dialog's or sheet's own
            // window is searched rather than the screen behind it.
            val switches = compose.onAllNodes(isToggleable() and hasAnyAncestor(isRoot() and hasAnyDescendant(hasText(text, substring = true))), useUnmergedTree = true)
            // Vertical distance between centres: a switch centred at y 410 beside a row centred at
            // 400 scores 10 and beats one at 480 scoring 80.
            val nearest = switches.fetchSemanticsNodes().map { abs(it.boundsInRoot.center.y - row.center.y) }
            // On a tie the first in tree order wins; with no matching switch, min() throws
            // NoSuchElementException.
            return switches[nearest.indexOf(nearest.min())]
        }

        /** Turns the switch of the label [text] by its click action (on this narrow screen the Visualizer sheet leaves its switch no width). */
        fun flip(compose: ComposeTestRule, text: String) {
            // The click action is sent directly rather than a touch, which would need the switch
            // to have on-screen width.
            switchOf(compose, text).performSemanticsAction(SemanticsActions.OnClick)
        }

        /**
         * Runs [block] (a scroll) with the app's effects run at each wait for idle. Compose's idling counts frames and
         * recompositions, not the queued coroutines that run the effects, so performScrollTo would ask again and again
         * for a scroll that never starts.
         */
        fun <T> withEffects(block: () -> T): T {
            // Registered only for the block, so other waits keep Compose's own idling; finally
            // unregisters even when the scroll throws.
            IdlingRegistry.getInstance().register(runEffects)
            try {
                return block()
            } finally {
                IdlingRegistry.getInstance().unregister(runEffects)
            }
        }

        /** Scrolls the node into view; one outside a scrolling list stays. */
        fun SemanticsNodeInteraction.scrolled() = apply { withEffects { runCatching { performScrollTo() } } }
    }
}
