package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for Cast device navn
 * Lavet til object da denne kun logger data og ikke har brug for state
 */
object CastDeviceNameCollector : FlowCollector<String?> {
    /**
     * Holds no state, so one shared object serves every subscription; values are only logged.
     */
    override suspend fun emit(deviceName: String?) {
        android.util.Log.d("MusicPlayerViewModel", "Cast device navn: $deviceName")
    }
}
