package dk.bravotix.theoutskirtsplayer

/**
 * Hjælpefunktion til at opdatere ViewModel med nuværende sang
 */
suspend fun updateViewModelSong(service: MusicPlayerService, newSong: Song) {
    // Does nothing when no view model is attached.
    service.viewModel?.setCurrentSong(newSong)
}
