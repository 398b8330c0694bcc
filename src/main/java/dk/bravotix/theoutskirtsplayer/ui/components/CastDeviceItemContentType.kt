/*
 * Looks up the cast device at an index and returns its content type.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import com.google.android.gms.cast.CastDevice

internal class CastDeviceItemContentType(
    private val contentType: (CastDevice) -> Any?,
    private val items: List<CastDevice>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
