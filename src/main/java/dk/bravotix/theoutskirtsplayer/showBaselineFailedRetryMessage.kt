package dk.bravotix.theoutskirtsplayer

/**
 * Same text as showBaselineFailedMessage, so users cannot tell the two cases apart.
 */
fun showBaselineFailedRetryMessage(viewModel: MusicPlayerViewModel) {
    viewModel.showMessage("Failed to set baseline - please try again")
}
