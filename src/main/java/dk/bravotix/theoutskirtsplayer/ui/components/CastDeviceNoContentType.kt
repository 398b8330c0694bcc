/*
 * Content-type function for cast devices that always yields null, whatever the item.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

internal object CastDeviceNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
