/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

private class ItemContentTypeAt<T>(
        private val contentType: (T) -> Any?,
        private val items: List<T>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
