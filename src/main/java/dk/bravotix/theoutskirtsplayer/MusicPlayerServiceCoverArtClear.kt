package dk.bravotix.theoutskirtsplayer

/**
 * Clears the art in the view model, session metadata and notification.
 */
internal fun MusicPlayerService.clearCoverArtOnMain() {
    viewModel?.updateCoverArt(null)
        updateMediaSessionMetadata()
        updateNotification()
}
