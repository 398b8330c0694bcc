package dk.bravotix.theoutskirtsplayer.ui.components

/**
 * A reusable lambda that implements (Int) -> Any? interface for content type tracking.
 */
private class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * An index outside 0 until items.size throws, as items[index] does.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
