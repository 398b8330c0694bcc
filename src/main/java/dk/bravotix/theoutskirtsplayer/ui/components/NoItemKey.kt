package dk.bravotix.theoutskirtsplayer.ui.components

// Default per-item lambda that always yields null.
private object NoItemKey : (Int) -> Any? {
    /**
     * The index is ignored, so every position gets the same key.
     */
    override fun invoke(item: Int): Any? = null
}
