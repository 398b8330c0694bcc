/*
 * Maps a list index to its build's key; out-of-range indices throw.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

private class BuildSelectionDialogItemKey(
    private val key: (BuildInfo) -> Any,
    private val items: List<BuildInfo>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
