package dk.bravotix.theoutskirtsplayer

/**
 * Enum to track what type of waveform generation to use
 */
enum class WaveformGenerationMode {
    /**
     * Constants are persisted by name; renaming one resets saved choices to SERVER_WITH_FALLBACK.
     */
    SERVER_WITH_FALLBACK,  // Server-side with local fallback
    SERVER_ONLY,           // Server-side only, no fallback
    LOCAL_ONLY             // Local on-device generation only
}
