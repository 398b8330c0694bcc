/*
 * Copies each emitted Wi-Fi connectivity flag into the view model's state, overwriting the
 * previous value.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class WifiConnectedCollector(private val model: MusicPlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(isConnected: Boolean) {
        model._isWifiConnected.value = isConnected
    }
}
