package dk.bravotix.theoutskirtsplayer

/**
 * Clear cover art and update only the notification.
 */
fun clearCoverArtNotification(service: MusicPlayerService) {
    // Unlike clearCoverArt, this leaves the media session metadata untouched.
    service.viewModel?.updateCoverArt(null)
    service.updateNotification()
}
