package dk.bravotix.theoutskirtsplayer

/**
 * Same text as showBaselineFailedRetryMessage; editing only one makes them differ.
 */
fun showBaselineFailedMessage(viewModel: MusicPlayerViewModel) {
    viewModel.showMessage("Failed to set baseline - please try again")
}
