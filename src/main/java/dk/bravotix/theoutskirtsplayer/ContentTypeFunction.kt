/*
 * Adapts a per-item content-type lambda into an index-based lookup over a fixed list.
 */
package dk.bravotix.theoutskirtsplayer

class ContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
