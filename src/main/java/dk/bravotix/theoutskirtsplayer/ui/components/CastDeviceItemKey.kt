/*
 * Looks up the cast device at an index and returns its key; bad indices throw.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import com.google.android.gms.cast.CastDevice

internal class CastDeviceItemKey(
    private val key: (CastDevice) -> Any,
    private val items: List<CastDevice>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
