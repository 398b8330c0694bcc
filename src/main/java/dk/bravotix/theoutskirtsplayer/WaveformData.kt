/*
 * Pairs a list of float waveform samples with a duration value.
 */
package dk.bravotix.theoutskirtsplayer

data class WaveformData(
    val samples: List<Float>,
    val duration: Long
)
