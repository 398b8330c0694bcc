package dk.bravotix.theoutskirtsplayer.ui.components

/**
 * How the player card draws the seek bar; persisted by name under KEY_SCRUBBER_TYPE.
 */
enum class ScrubberType {
    WAVEFORM,
    STANDARD
}
