package dk.bravotix.theoutskirtsplayer

/**
 * Shown both when the current songs cannot be fetched and when setting the baseline throws.
 */
fun showBaselineFailedMessage(viewModel: MusicPlayerViewModel) {
    viewModel.showMessage("Failed to set baseline - please try again")
}
