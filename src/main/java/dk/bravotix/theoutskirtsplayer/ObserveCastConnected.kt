package dk.bravotix.theoutskirtsplayer

/**
 * Observes the cast connection state of the view model.
 */
suspend fun MusicPlayerService.observeCastConnected(viewModel: MusicPlayerViewModel) {
    // The caller stays suspended here until the flow ends or is cancelled.
    viewModel.isCastConnected.collect(ServiceCastConnectionCollector(this))
}
