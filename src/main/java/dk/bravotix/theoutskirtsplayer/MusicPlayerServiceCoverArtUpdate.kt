package dk.bravotix.theoutskirtsplayer

/**
 * Runs on the main thread and refreshes the view model, session metadata and notification.
 */
internal fun MusicPlayerService.updateCoverArtOnMain(coverArt: ByteArray) {
    viewModel?.updateCoverArt(coverArt)
        updateMediaSessionMetadata()
        updateNotification()
}
