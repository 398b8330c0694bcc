/*
 * Adapts a per-build content-type lambda into a lookup by list index.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo

private class BuildSelectionDialogItemContentType(
    private val contentType: (BuildInfo) -> Any?,
    private val items: List<BuildInfo>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
