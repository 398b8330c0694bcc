/*
 * Copies each emitted Cast initialization error string, null included, into the view model's
 * matching state.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class CastInitializationErrorCollector(private val model: MusicPlayerViewModel) : FlowCollector<String?> {
    override suspend fun emit(error: String?) {
        model._castInitializationError.value = error
    }
}
