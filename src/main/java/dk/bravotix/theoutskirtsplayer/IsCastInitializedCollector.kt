/*
 * Mirrors each emitted Cast-initialized flag into the view model's state, so each emission
 * overwrites the previous value.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class IsCastInitializedCollector(private val model: MusicPlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(isInitialized: Boolean) {
        model._isCastInitialized.value = isInitialized
    }
}
