/*
 * Holds waveform samples from a server with their duration, count, source file and generation
 * details.
 */
package dk.bravotix.theoutskirtsplayer

data class ServerWaveformData(
    val samples: List<Float>,
    val duration: Long,
    val sample_count: Int,
    val original_file: String,
    val generated_at: String,
    val version: String
)
