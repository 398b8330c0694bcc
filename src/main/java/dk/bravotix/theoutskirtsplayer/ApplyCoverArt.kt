package dk.bravotix.theoutskirtsplayer

/**
 * Apply cover art to the ViewModel, media metadata, and notification.
 */
fun applyCoverArt(service: MusicPlayerService, coverArt: ByteArray) {
    // With a null viewModel, metadata and notification are still refreshed.
    service.viewModel?.updateCoverArt(coverArt)
    service.updateMediaSessionMetadata()
    service.updateNotification()
}
