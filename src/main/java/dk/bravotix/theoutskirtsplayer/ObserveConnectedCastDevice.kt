package dk.bravotix.theoutskirtsplayer

/**
 * Observes the connected cast device of the view model.
 */
suspend fun MusicPlayerService.observeConnectedCastDevice(viewModel: MusicPlayerViewModel) {
    // collect suspends here until the flow completes or this coroutine is cancelled.
    viewModel.connectedCastDevice.collect(CastDeviceCollector(this))
}
