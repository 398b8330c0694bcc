/*
 * Logs each cast status change and forwards it to the music service.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class CastStatusCollector(
    private val activity: MainActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Log.d("MainActivity", "Cast status ændret: $value - opdaterer MusicPlayerService")
        // This is skipped when musicService is null, and the value is not retried.
        activity.musicService?.setCastConnected(value)
    }
}
