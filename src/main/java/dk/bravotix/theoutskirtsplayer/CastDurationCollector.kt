/*
 * Copies received durations into the view model's current duration only while Cast is marked
 * connected, so durations arriving otherwise are dropped.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for opdatering af Cast varighed
 */
class CastDurationCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Long> {

        override suspend fun emit(duration: Long) {
        if (viewModel._isCastConnected.value) {
            viewModel._currentDuration.value = duration
        }
    }
}
