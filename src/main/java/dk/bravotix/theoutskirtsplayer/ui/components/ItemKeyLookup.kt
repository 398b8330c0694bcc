/*
 * Turns a key function for each item into a lookup by list index.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
