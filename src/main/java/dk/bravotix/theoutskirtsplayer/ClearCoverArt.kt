package dk.bravotix.theoutskirtsplayer

/**
 * Clear cover art from ViewModel, metadata, and notification.
 */
fun clearCoverArt(service: MusicPlayerService) {
    // Null clears the art; the refreshes below run even without viewModel.
    service.viewModel?.updateCoverArt(null)
    service.updateMediaSessionMetadata()
    service.updateNotification()
}
