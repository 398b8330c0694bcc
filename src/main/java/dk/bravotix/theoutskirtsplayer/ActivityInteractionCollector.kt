/*
 * Counts each song emitted by a flow as user activity on the activity's tracker.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

class ActivityInteractionCollector(private val activity: MainActivity): FlowCollector<Song?> {
    override suspend fun emit(value: Song?) {
        // Null emissions mean no song, so nothing is recorded.
        if (value != null) {
            // Når sangen ændres, registreres det som brugeraktivitet
            activity.activityTracker.onUserInteraction()
        }
    }
}
