/*
 * Passes each collected Cast connection state to a new CastStatusCollector for the activity, so
 * this collector keeps nothing between values.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

class ActivityCastConnectionCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each value goes through a new CastStatusCollector, so the effect matches CastStatusSync.
        CastStatusCollector(activity).emit(value)
    }
}
