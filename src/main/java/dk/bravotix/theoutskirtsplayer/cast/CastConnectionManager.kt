/*
 * Wraps the Cast framework's shared context and session manager, and turns session callbacks into
 * StateFlows for connection, device name and initialization progress. initialize runs on the main
 * dispatcher: it clears earlier state, fetches the shared CastContext, takes its SessionManager
 * and registers a listener. The listener's start, resume and end callbacks update the stored
 * session and the flows, while the others only log. A failed attempt retries after two seconds, up
 * to three attempts in total, and resetCastSystem zeroes that count and starts over. initialize
 * calls cleanup before replacing sessionManager, so the old listener is removed from the manager
 * it was added to.
 */
package dk.bravotix.theoutskirtsplayer.cast

import android.content.Context
import android.util.Log
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Cast Connection Manager til at håndtere Cast forbindelser
 */
class CastConnectionManager(
    private val context: Context
) {
    companion object {
        private const val TAG = "CastConnectionManager"
    }
    /**
     * Set only inside the initialization coroutine; stays null until CastContext.getSharedInstance
     * succeeds.
     */
    private var castContext: CastContext? = null
    private var sessionManager: SessionManager? = null

    // Cast connection state
    private val _isConnected = MutableStateFlow(false)
    /**
     * Read-only views of the private flows; only the session callbacks and cleanup change the
     * connection and device-name values.
     */
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()

    // Initialization state
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    private val _isInitializing = MutableStateFlow(false)
    val isInitializing: StateFlow<Boolean> = _isInitializing.asStateFlow()

    private val _initializationError = MutableStateFlow<String?>(null)
    val initializationError: StateFlow<String?> = _initializationError.asStateFlow()

    // Cast session
    private var currentCastSession: CastSession? = null
    /**
     * Kept so cleanup can unregister the exact instance that was added; a fresh object would not
     * match.
     */
    private var sessionListener: SessionManagerListener<CastSession>? = null

    // Coroutine scope for async operations
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds the running attempt so a new initialize call can cancel it before launching another.
     */
    private var initializationJob: Job? = null
    /**
     * Counts failed attempts and is zeroed only by resetCastSystem, so a success does not restore
     * the retry budget.
     */
    private var initializationAttempts = 0
    private val maxInitializationAttempts = 3

    /**
     * Initialiser Cast systemet
     */
    fun initialize() {
        // During the 2000 ms retry delay this flag is already false, so a call made then passes
        // this guard and cancels the pending retry.
        if (_isInitializing.value) {
            Log.d(TAG, "Cast initialisering er allerede i gang")
            return
        }

        initializationJob?.cancel()
        // Runs on the main dispatcher, where CastContext.getSharedInstance must be called and
        // where all the flows are written.
        initializationJob = coroutineScope.launch {
            try {
                _isInitializing.value = true
                _initializationError.value = null
                Log.d(TAG, "Starter Cast initialisering...")

                // Clean up any existing resources first
                cleanup()

                // Vent lidt
                delay(300)

                try {
                    // Initialiser Cast context
                    castContext = CastContext.getSharedInstance(context)
                } catch (e: Exception) {
                    Log.e(TAG, "Fejl ved opsætning af CastContext", e)
                    // Rethrown so the outer handler records the message and counts the attempt.
                    throw e
                }

                sessionManager = castContext?.sessionManager

                if (sessionManager == null) {
                    // A null manager is treated like any other failure, so it goes through the
                    // same retry path.
                    throw Exception("SessionManager er null efter CastContext initialisering")
                }

                // Set up session listener
                setupSessionListener()

                // Initialized is set before initializing is cleared, so observers never see both
                // flags false after a success.
                _isInitialized.value = true
                _isInitializing.value = false
                Log.d(TAG, "Cast initialisering fuldført")

            } catch (e: CancellationException) {
                // A cancelled attempt (resetCastSystem starts a new one) is no failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Fejl ved Cast initialisering", e)
                // Holds the last failure message until the next attempt clears it or
                // resetCastSystem does.
                _initializationError.value = e.message
                _isInitializing.value = false

                // Prøv igen hvis det er et fejlforsøg og vi ikke har nået maksimum
                initializationAttempts++
                if (initializationAttempts < maxInitializationAttempts) {
                    // For example, after the first failure the count is 1 and the log shows
                    // attempt 2/3. After the third failure the count reaches 3 and no retry
                    // follows.
                    Log.d(TAG, "Prøver igen om 2 sekunder... (forsøg ${initializationAttempts + 1}/$maxInitializationAttempts)")
                    delay(2000)
                    // Called from inside the finishing job. The guard passes because the flag was
                    // just cleared, and the old job is cancelled as it ends.
                    initialize()
                } else {
                    Log.e(TAG, "Maksimum antal initialiseringsforsøg nået")
                }
            }
        }
    }

    /**
     * Sæt session listener
     */
    private fun setupSessionListener() {
        sessionListener = object : SessionManagerListener<CastSession> {
            override fun onSessionStarted(session: CastSession, sessionId: String) {
                handleSessionStarted(session, sessionId)
            }

            override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
                handleSessionResumed(session, wasSuspended)
            }

            override fun onSessionEnded(session: CastSession, error: Int) {
                handleSessionEnded(session, error)
            }

            override fun onSessionSuspended(session: CastSession, reason: Int) {
                handleSessionSuspended(session, reason)
            }

            override fun onSessionEnding(session: CastSession) {
                handleSessionEnding(session)
            }

            override fun onSessionResumeFailed(session: CastSession, error: Int) {
                handleSessionResumeFailed(session, error)
            }

            override fun onSessionResuming(session: CastSession, sessionId: String) {
                handleSessionResuming(session, sessionId)
            }

            override fun onSessionStartFailed(session: CastSession, error: Int) {
                handleSessionStartFailed(session, error)
            }

            override fun onSessionStarting(session: CastSession) {
                handleSessionStarting(session)
            }
        }

        // Registered only for CastSession events; sessionManager is non-null here because
        // initialize checked it just before.
        sessionManager?.addSessionManagerListener(sessionListener!!, CastSession::class.java)
    }

    /**
     * Håndter session start
     */
    private fun handleSessionStarted(session: CastSession, sessionId: String) {
        // The device name is the receiver's friendly name; it is null when the session has no device.
        Log.d(TAG, "Cast session startet: $sessionId")
        // The stored session is what getCurrentSession returns and what isCastReady requires.
        currentCastSession = session
        _isConnected.value = true

        // Navnet hentes fra Cast-enheden
        _connectedDeviceName.value = session.castDevice?.friendlyName
    }

    /**
     * Håndter session genoptag
     */
    private fun handleSessionResumed(session: CastSession, wasSuspended: Boolean) {
        Log.d(TAG, "Cast session genoptaget, var suspenderet: $wasSuspended")
        // The device name is not touched here, so it keeps whatever value it had before the
        // resume.
        currentCastSession = session
        _isConnected.value = true
    }

    /**
     * Håndter session slutning
     */
    private fun handleSessionEnded(session: CastSession, error: Int) {
        Log.d(TAG, "Cast session afsluttet med fejl: $error")
        // Clears all three connection values together, so isCastReady becomes false.
        currentCastSession = null
        _isConnected.value = false
        _connectedDeviceName.value = null
    }

    /**
     * Håndter session suspension
     */
    private fun handleSessionSuspended(session: CastSession, reason: Int) {
        Log.d(TAG, "Cast session suspenderet, årsag: $reason")
    }

    /**
     * Håndter session ending
     */
    private fun handleSessionEnding(session: CastSession) {
        Log.d(TAG, "Cast session slutter")
    }

    /**
     * Håndter session resume fejl
     */
    private fun handleSessionResumeFailed(session: CastSession, error: Int) {
        Log.e(TAG, "Cast session genoptagelse fejlede: $error")
    }

    /**
     * Håndter session resuming
     */
    private fun handleSessionResuming(session: CastSession, sessionId: String) {
        Log.d(TAG, "Cast session genoptager: $sessionId")
    }

    /**
     * Håndter session start fejl
     */
    private fun handleSessionStartFailed(session: CastSession, error: Int) {
        Log.e(TAG, "Cast session start fejlede: $error")
    }

    /**
     * Håndter session starting
     */
    private fun handleSessionStarting(session: CastSession) {
        Log.d(TAG, "Cast session starter")
    }

    /**
     * Forbind til Cast device (logger kun)
     */
    fun connectToDevice(device: CastDevice) {
        Log.d(TAG, "Forbinder til Cast device: ${device.friendlyName}")
    }

    /**
     * Afbryd Cast forbindelse
     */
    fun disconnectFromCast() {
        Log.d(TAG, "Afbryder Cast forbindelse")
        // Passing true also stops the receiver app. The flows change later, when onSessionEnded
        // arrives, and nothing happens before initialization because sessionManager is still null.
        sessionManager?.endCurrentSession(true)
    }

    /**
     * Hent nuværende Cast session
     */
    fun getCurrentSession(): CastSession? = currentCastSession

    /**
     * Hent SessionManager
     */
    fun getSessionManager(): SessionManager? = sessionManager

    /**
     * Ryd op i ressourcer
     */
    fun cleanup() {
        Log.d(TAG, "Rydder op i Cast system")

        // Must run while sessionManager still points at the manager the listener was added to.
        sessionListener?.let { listener ->
            sessionManager?.removeSessionManagerListener(listener, CastSession::class.java)
        }
        // Initialization flags are left alone; only resetCastSystem clears them.
        sessionListener = null
        currentCastSession = null
        _isConnected.value = false
        _connectedDeviceName.value = null
    }

    /**
     * Nulstil Cast system
     */
    fun resetCastSystem() {
        Log.d(TAG, "Nulstiller Cast system")
        cleanup()
        _isInitialized.value = false
        // Clearing this flag first lets the following initialize call get past its guard. That
        // call then cancels any running attempt, which exits quietly through the
        // CancellationException rethrow.
        _isInitializing.value = false
        _initializationError.value = null
        initializationAttempts = 0

        // Genstart initialisering
        initialize()
    }

    /**
     * Tjek om Cast system er klar
     */
    val isCastReady: Boolean get() {
        // All three must hold. For example, a resumed session after a failed initialization still
        // reports false, because _isInitialized is false.
        return _isInitialized.value && _isConnected.value && currentCastSession != null
    }
}
