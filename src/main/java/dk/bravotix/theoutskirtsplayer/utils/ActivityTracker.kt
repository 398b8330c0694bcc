package dk.bravotix.theoutskirtsplayer.utils

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Håndterer tracking af brugerens aktivitet for at sende information til telemetri-serveren
 * Automatisk tracker app-lifecycle events, ændringer i spillestatus og sender periodiske opdateringer
 */
class ActivityTracker(private val telemetryManager: TelemetryManager) : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "ActivityTracker"
        
        // Opdateringsinterval i millisekunder
        private const val ACTIVITY_UPDATE_INTERVAL = 30_000L // 30 sekunder
        private const val BACKGROUND_UPDATE_INTERVAL = 120_000L // 2 minutter når appen er i baggrunden
        private const val IDLE_TIMEOUT = 300_000L // 5 minutter før vi anser brugeren for inaktiv
    }

    // Scope til baggrundsarbejde
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Only one periodic loop runs at a time; startActivityTracking cancels this job before
     * launching a new one.
     */
    private var activityUpdateJob: Job? = null

    // Aktivitetsstatus
    private var currentActivity = "browsing"
    private var currentSongName: String? = null
    private var currentSongUrl: String? = null
    /**
     * Starts at construction, so the idle timeout counts from creation until the first
     * interaction.
     */
    private var lastUserInteraction = System.currentTimeMillis()
    /**
     * Written from lifecycle callbacks and read from IO coroutines.
     */
    private val isAppInForeground = AtomicBoolean(false)
    /**
     * Cleared when idle is entered, so the idle switch happens once per idle period until the next
     * interaction.
     */
    private val isUserActive = AtomicBoolean(true)
    
    // Variabler til at gemme den aktuelle afspilningsposition og varighed
    private var currentPositionSeconds: Int? = null
    private var currentDurationSeconds: Int? = null
    
    // Variabler til at gemme cast-information
    private var currentCastDevice: String? = null
    
    // Callback til at hente aktuel afspilningsposition
    var getCurrentPositionCallback: (() -> Int?)? = null
    
    // Callback til at hente aktuel varighed
    var getCurrentDurationCallback: (() -> Int?)? = null
    
    // Callback til at hente aktuel cast-enhed
    var getCurrentCastDeviceCallback: (() -> String?)? = null
    
    // Callback til at tjekke for ulæste beskeder
    var checkUnreadNotificationsCallback: (() -> Unit)? = null

    // Timestamp for de sidste opdateringer
    private var lastImmediateUpdateTime = 0L
    // Minimum tid mellem øjeblikkelige opdateringer i ms for at undgå spam
    private val IMMEDIATE_UPDATE_DEBOUNCE_TIME = 1000L
    private val PERIODIC_UPDATE_MIN_INTERVAL = 5000L // Minimum 5 sekunder mellem periodiske opdateringer
    /**
     * Shared across restarted loops, so the 5 s minimum holds across onStart/onStop.
     */
    private var lastPeriodicUpdateTime = 0L

    /**
     * Initialiserer ActivityTracker og registrerer lifecycle observers
     */
    fun initialize() {
        Log.d(TAG, "Initialiserer ActivityTracker")
        
        // Registrer for app lifecycle events
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        
        // Start aktivitetssporing med timer
        startActivityTracking()
    }

    /**
     * Rydder op ved at lukke timere og observere
     */
    fun destroy() {
        Log.d(TAG, "Nedlægger ActivityTracker")
        
        // Fjern lifecycle observer
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        
        // Annuller periodiske opgaver
        activityUpdateJob?.cancel()
        
        // Luk coroutine scope
        scope.cancel()
    }

    /**
     * Kaldet når appen kommer i forgrunden
     */
    override fun onStart(owner: LifecycleOwner) {
        Log.d(TAG, "App kom i forgrund")
        // Must be set before startActivityTracking below, which reads it to choose the 30 s
        // interval.
        isAppInForeground.set(true)
        
        // Tjek om der er nye beskeder og send opdatering med det samme
        scope.launch {
            // A registered callback wins. The cached value from the last set*Status call is used
            // when no callback is set or it returns null.
            val currentPos = getCurrentPositionCallback?.invoke() ?: currentPositionSeconds
            val currentDur = getCurrentDurationCallback?.invoke() ?: currentDurationSeconds
            val currentCastDev = getCurrentCastDeviceCallback?.invoke() ?: currentCastDevice
            
            telemetryManager.updateActivity(
                activity = currentActivity,
                songName = currentSongName,
                songUrl = currentSongUrl,
                isAppInForeground = true,
                positionSeconds = currentPos,
                durationSeconds = currentDur,
                castDevice = currentCastDev
            )
            // Runs after updateActivity returns, in the same coroutine.
            checkUnreadNotificationsCallback?.invoke()
        }
        
        // Genstart aktivitetssporing med korte intervaller
        startActivityTracking()
    }

    /**
     * Kaldet når appen går i baggrunden
     */
    override fun onStop(owner: LifecycleOwner) {
        Log.d(TAG, "App gik i baggrund")
        // Must be set before startActivityTracking below so the loop uses the 2 minute interval.
        isAppInForeground.set(false)
        
        // Send en sidste opdatering om at vi har gået i baggrunden
        scope.launch {
            val currentPos = getCurrentPositionCallback?.invoke() ?: currentPositionSeconds
            val currentDur = getCurrentDurationCallback?.invoke() ?: currentDurationSeconds
            val currentCastDev = getCurrentCastDeviceCallback?.invoke() ?: currentCastDevice
            
            telemetryManager.updateActivity(
                activity = "background",
                songName = currentSongName,
                songUrl = currentSongUrl,
                isAppInForeground = false,
                positionSeconds = currentPos,
                durationSeconds = currentDur,
                castDevice = currentCastDev
            )
        }
        
        // Genstart aktivitetssporing med længere intervaller
        startActivityTracking()
    }

    /**
     * Opdaterer status til afspilning når musik spiller
     */
    fun setPlayingStatus(
        songName: String?,
        songUrl: String?,
        positionSeconds: Int? = null,
        durationSeconds: Int? = null,
        castDevice: String? = null
    ) {
        Log.d(TAG, "Opdaterer til afspilning: $songName (position: ${positionSeconds}s, cast: $castDevice)")
        currentActivity = "playing"
        currentSongName = songName
        currentSongUrl = songUrl
        currentPositionSeconds = positionSeconds
        currentDurationSeconds = durationSeconds
        currentCastDevice = castDevice
        // Every status change counts as user interaction and restarts the idle timeout.
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Send øjeblikkelig opdatering når status ændres
        sendImmediateUpdate()
    }
    
    /**
     * Opdaterer status til pause når musik er pauset
     */
    fun setPausedStatus(
        songName: String?,
        songUrl: String?,
        positionSeconds: Int? = null,
        durationSeconds: Int? = null,
        castDevice: String? = null
    ) {
        Log.d(TAG, "Opdaterer til pause: $songName (position: ${positionSeconds}s, cast: $castDevice)")
        currentActivity = "paused"
        currentSongName = songName
        currentSongUrl = songUrl
        currentPositionSeconds = positionSeconds
        currentDurationSeconds = durationSeconds
        currentCastDevice = castDevice
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Send øjeblikkelig opdatering når status ændres
        sendImmediateUpdate()
    }

    /**
     * Opdaterer status til casting-afspilning
     * @param songName Navnet på den aktuelle sang
     * @param songUrl URL til den aktuelle sang
     * @param positionSeconds Position i sekunder
     * @param durationSeconds Varighed i sekunder
     * @param castDevice Navnet på cast-enheden der afspiller musikken
     */
    fun setCastingStatus(
        songName: String?,
        songUrl: String?,
        positionSeconds: Int? = null,
        durationSeconds: Int? = null,
        castDevice: String? = null
    ) {
        Log.d(TAG, "Opdaterer til casting: $songName (position: ${positionSeconds}s, cast: $castDevice)")
        currentActivity = "casting"
        currentSongName = songName
        currentSongUrl = songUrl
        currentPositionSeconds = positionSeconds
        currentDurationSeconds = durationSeconds
        currentCastDevice = castDevice
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Send øjeblikkelig opdatering når status ændres
        sendImmediateUpdate()
    }

    /**
     * Opdaterer status til søgning (seeking) i en sang
     */
    fun setSeekingStatus() {
        Log.d(TAG, "Opdaterer til søgning")
        // Keeps the current track fields, so seeking still reports the song being played.
        currentActivity = "seeking"
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Send øjeblikkelig opdatering når status ændres
        sendImmediateUpdate()
    }

    /**
     * Opdaterer status til loader
     */
    fun setLoadingStatus() {
        Log.d(TAG, "Opdaterer til indlæsning")
        currentActivity = "loading"
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Send øjeblikkelig opdatering når status ændres
        sendImmediateUpdate()
    }

    /**
     * Opdaterer status til browsing når brugeren navigerer rundt
     * Ignorerer browsing status hvis der allerede spilles musik for at undgå statusskifte
     */
    fun setBrowsingStatus() {
        // Playing, casting and paused keep their track info through navigation. Loading, seeking
        // and idle can still fall back to browsing.
        if (currentActivity == "playing" || currentActivity == "casting" || currentActivity == "paused") {
            // Ignorer browsing status hvis der allerede spilles eller er pauseret musik
            Log.d(TAG, "Ignorerer browsing status - der spilles allerede musik (status: $currentActivity)")
            return
        }
        
        Log.d(TAG, "Opdaterer til browsing")
        currentActivity = "browsing"
        // Browsing clears all track info so later updates no longer carry the previous song.
        currentSongName = null
        currentSongUrl = null
        // Nulstil position og varighed når der ikke spilles musik
        currentPositionSeconds = null
        currentDurationSeconds = null
        currentCastDevice = null
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Send øjeblikkelig opdatering når status ændres
        sendImmediateUpdate()
    }

    /**
     * Opdaterer brugerens seneste interaktion for at holde brugeren aktiv
     */
    fun onUserInteraction() {
        lastUserInteraction = System.currentTimeMillis()
        isUserActive.set(true)
        
        // Hvis vi er i idle-status, sæt til browsing
        if (currentActivity == "idle") {
            // Idle is not in setBrowsingStatus' guard, so this always reaches browsing and sends
            // an immediate update.
            setBrowsingStatus()
        }
    }

    /**
     * Sender den sidste aktivitetsopdatering når appen lukkes
     */
    fun onAppClosing() {
        Log.d(TAG, "App lukkes - sender app_closed status")
        
        // Opdater status til app_closed
        currentActivity = "app_closed"
        isAppInForeground.set(false)
        isUserActive.set(false)
        
        // Stop eventuelle igangværende opgaver
        activityUpdateJob?.cancel()
        
        try {
            // Send den sidste opdatering direkte (ikke via coroutine scope)
            // for at sikre at den sendes inden appen lukkes
            runBlocking {
                // runBlocking holds the calling thread until updateActivity returns, so app_closed
                // is sent before this method returns. No timeout is applied.
                withContext(Dispatchers.IO) {
                    val currentPos = getCurrentPositionCallback?.invoke() ?: currentPositionSeconds
                    val currentDur = getCurrentDurationCallback?.invoke() ?: currentDurationSeconds
                    val currentCastDev = getCurrentCastDeviceCallback?.invoke() ?: currentCastDevice
                    
                    telemetryManager.updateActivity(
                        activity = "app_closed",
                        songName = currentSongName,
                        songUrl = currentSongUrl,
                        isAppInForeground = false,
                        positionSeconds = currentPos,
                        durationSeconds = currentDur,
                        castDevice = currentCastDev
                    )
                }
                Log.d(TAG, "App lukket besked sendt til telemetri")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fejl ved sending af app lukket besked", e)
        }
    }

    /**
     * Sender en øjeblikkelig aktivitetsopdatering med debouncing
     * Dette er metoden der bruges med kaldene til de forskellige set*Status funktioner
     */
    private fun sendImmediateUpdate() {
        // Debounce øjeblikkelige opdateringer for at undgå spam
        val currentTime = System.currentTimeMillis()
        // A status change within 1000 ms of the last immediate send is dropped, not deferred. The
        // fields stay updated, so the next periodic tick still reports them.
        if (currentTime - lastImmediateUpdateTime < IMMEDIATE_UPDATE_DEBOUNCE_TIME) {
            Log.d(TAG, "Debouncing aktivitetsopdatering - for tidlig efter sidste opdatering")
            return
        }
        
        // Recorded before the send, so a failed send still blocks immediate updates for 1000 ms.
        lastImmediateUpdateTime = currentTime
        
        // The coroutine reads the fields when it runs, not when it is launched, so it may report a
        // later status than the call that triggered it.
        scope.launch {
            try {
                // Hent altid nyeste position og cast enhed direkte hvis callbacks er sat op
                val currentPos = getCurrentPositionCallback?.invoke() ?: currentPositionSeconds
                val currentDur = getCurrentDurationCallback?.invoke() ?: currentDurationSeconds
                val currentCastDev = getCurrentCastDeviceCallback?.invoke() ?: currentCastDevice
                
                telemetryManager.updateActivity(
                    activity = currentActivity,
                    songName = currentSongName,
                    songUrl = currentSongUrl,
                    isAppInForeground = isAppInForeground.get(),
                    positionSeconds = currentPos,
                    durationSeconds = currentDur,
                    castDevice = currentCastDev
                )
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved øjeblikkelig aktivitetsopdatering", e)
            }
        }
    }

    /**
     * Starter periodisk aktivitetssporing med timer
     */
    private fun startActivityTracking() {
        // Annuller eksisterende job
        activityUpdateJob?.cancel()
        
        // Vælg interval baseret på om appen er i baggrunden eller forgrunden
        val updateInterval = if (isAppInForeground.get()) ACTIVITY_UPDATE_INTERVAL else BACKGROUND_UPDATE_INTERVAL
        
        Log.d(TAG, "Starter aktivitetstracking med interval: ${updateInterval}ms")
        
        // Start ny opdateringscyklus
        activityUpdateJob = scope.launch {
            while (isActive) {
                try {
                    // Check om brugeren er inaktiv
                    val idleTime = System.currentTimeMillis() - lastUserInteraction
                    // Switches to idle only after more than 300 000 ms without interaction, never
                    // while playing or casting; paused can go idle. The check runs once per tick,
                    // so in the foreground idle begins 300–330 s after the last interaction, and
                    // in the background up to 420 s after.
                    if (idleTime > IDLE_TIMEOUT && currentActivity != "playing" && currentActivity != "casting" && isUserActive.get()) {
                        Log.d(TAG, "Brugeren er blevet inaktiv, skifter til idle")
                        currentActivity = "idle"
                        isUserActive.set(false)
                    }
                    
                    // Send periodisk opdatering med debouncing
                    val currentTime = System.currentTimeMillis()
                    // Each onStart/onStop restarts the loop, and the new loop ticks at once. If
                    // both happen within 5 s, this check skips the second loop's first send.
                    if (currentTime - lastPeriodicUpdateTime >= PERIODIC_UPDATE_MIN_INTERVAL) {
                        // Hent altid den nyeste position og cast enhed direkte via callbacks
                        val currentPos = getCurrentPositionCallback?.invoke() ?: currentPositionSeconds
                        val currentDur = getCurrentDurationCallback?.invoke() ?: currentDurationSeconds
                        val currentCastDev = getCurrentCastDeviceCallback?.invoke() ?: currentCastDevice
                        
                        telemetryManager.updateActivity(
                            activity = currentActivity,
                            songName = currentSongName,
                            songUrl = currentSongUrl,
                            isAppInForeground = isAppInForeground.get(),
                            positionSeconds = currentPos,
                            durationSeconds = currentDur,
                            castDevice = currentCastDev
                        )
                        checkUnreadNotificationsCallback?.invoke()
                        
                        // Only set after a send that didn't throw, so a failed tick is retried on
                        // the next interval.
                        lastPeriodicUpdateTime = currentTime
                        Log.v(TAG, "Periodisk aktivitetsopdatering sendt: $currentActivity${if (currentPos != null) " pos:${currentPos}s" else ""}${if (currentCastDev != null) " cast:$currentCastDev" else ""}")
                        
                        // Tjek for nye ulæste beskeder
                        checkUnreadNotificationsCallback?.invoke()
                    } else {
                        Log.v(TAG, "Springer periodisk opdatering over - for tidlig efter sidste opdatering")
                    }
                    
                } catch (e: Exception) {
                    // Catches per tick so one failed send doesn't end the loop. The delay sits
                    // outside the try, so cancellation still stops it.
                    Log.e(TAG, "Fejl ved periodisk aktivitetsopdatering", e)
                }
                
                // Vent på næste opdateringsinterval
                delay(updateInterval)
            }
        }
    }
}
