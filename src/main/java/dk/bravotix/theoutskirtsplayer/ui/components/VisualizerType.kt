/*
 * Lists the visualizer styles as constants. Their declaration order sets each ordinal, from
 * SPECTRUM_BARS at 0 to RAINBOW_BARS at 11.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

/**
 * Enum defining different visualizer types
 */
enum class VisualizerType {
    SPECTRUM_BARS,
    CIRCULAR_SPECTRUM,
    WAVEFORM,
    PARTICLE_FIELD,
    MATRIX_RAIN,
    SPIRAL_GALAXY,
    SOUND_WAVES,
    FIRE_EFFECT,
    PLASMA_FIELD,
    ORBIT_PARTICLES,
    LIGHTNING_BOLTS,
    RAINBOW_BARS
}
