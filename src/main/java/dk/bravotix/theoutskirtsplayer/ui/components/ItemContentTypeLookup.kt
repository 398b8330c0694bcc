/*
 * Turns a content-type function for each item into a lookup by list index.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
