package dk.bravotix.theoutskirtsplayer

/**
 * Used after a load error. Unlike clearCoverArtOnMain, it leaves session metadata untouched.
 */
internal fun MusicPlayerService.clearCoverArtNotificationOnMain() {
    viewModel?.updateCoverArt(null)
        updateNotification()
}
