package dk.bravotix.theoutskirtsplayer.ui.components

/**
 * A reusable lambda that implements (Int) -> Any interface for item keying.
 */
private class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    /**
     * The index must lie in 0 until items.size, or items[index] throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
