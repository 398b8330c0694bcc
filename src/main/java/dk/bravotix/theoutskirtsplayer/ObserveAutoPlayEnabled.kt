package dk.bravotix.theoutskirtsplayer

/**
 * Observes the autoplay setting of the view model.
 */
suspend fun MusicPlayerService.observeAutoPlayEnabled(viewModel: MusicPlayerViewModel) {
    // This call suspends until the flow completes or the caller is cancelled.
    viewModel.isAutoPlayEnabled.collect(AutoPlayCollector(this))
}
