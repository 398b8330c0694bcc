/*
 * Forwards each Cast session lifecycle callback unchanged to the matching handle method on the
 * given CastManager, so all session state handling lives there. The listener keeps no state of its
 * own beyond that reference.
 */
package dk.bravotix.theoutskirtsplayer.cast

import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * Session listener som delegerer til CastManager metoderne
 */
internal class CastSessionListener(private val castManager: CastManager) : SessionManagerListener<CastSession> {
    /**
     * No thread switch or queuing happens here, so each CastManager handler runs directly inside
     * the framework's callback.
     */
    override fun onSessionStarted(session: CastSession, sessionId: String) {
        castManager.handleSessionStarted(session, sessionId)
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        castManager.handleSessionResumed(session, wasSuspended)
    }

    override fun onSessionEnded(session: CastSession, error: Int) {
        castManager.handleSessionEnded(session, error)
    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {
        castManager.handleSessionSuspended(session, reason)
    }

    override fun onSessionStarting(session: CastSession) {
        castManager.handleSessionStarting(session)
    }

    override fun onSessionEnding(session: CastSession) {
        castManager.handleSessionEnding(session)
    }

    /**
     * Start and resume failures pass the framework's integer error code through as is, as ended
     * and suspended pass their code and reason.
     */
    override fun onSessionStartFailed(session: CastSession, error: Int) {
        castManager.handleSessionStartFailed(session, error)
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) {
        castManager.handleSessionResuming(session, sessionId)
    }

    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        castManager.handleSessionResumeFailed(session, error)
    }
}
