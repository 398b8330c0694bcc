package dk.bravotix.theoutskirtsplayer

/**
 * Observes the visualizer setting of the view model.
 */
suspend fun MusicPlayerService.observeShowVisualizer(viewModel: MusicPlayerViewModel) {
    // Collecting blocks the calling coroutine for as long as the flow runs.
    viewModel.showVisualizer.collect(VisualizerCollector(this))
}
