/*
 * Mirrors each emitted Cast-initializing flag into the view model's state, so each emission
 * overwrites the previous value.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class IsCastInitializingCollector(private val model: MusicPlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(isInitializing: Boolean) {
        model._isCastInitializing.value = isInitializing
    }
}
