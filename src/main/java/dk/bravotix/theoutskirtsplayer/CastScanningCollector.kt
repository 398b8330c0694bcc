/*
 * Passes each scanning state straight into the view model's scanning flag, without checking
 * whether Cast is connected.
 */
package dk.bravotix.theoutskirtsplayer

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for Cast scanning status
 */
class CastScanningCollector(
    private val viewModel: MusicPlayerViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(isScanning: Boolean) {
        viewModel._isCastScanning.value = isScanning
    }
}
