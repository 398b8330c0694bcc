/*
 * Copies each emitted Cast scanning error string, null included, into the view model's matching
 * state.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

internal class CastScanningErrorCollector(private val model: MusicPlayerViewModel) : FlowCollector<String?> {
    override suspend fun emit(error: String?) {
        model._castScanningError.value = error
    }
}
