/*
 * Draws one changelog row by taking the entry at an index in the held list and passing its fields
 * to ChangelogItem.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dk.bravotix.theoutskirtsplayer.data.ChangelogEntry

/** Renders the changelog entry at the given index of the list. */
class ChangelogItemContent(
    private val items: List<ChangelogEntry>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws IndexOutOfBoundsException, so callers must pass indices
        // within items.
        val entry = items[index]
        val version = entry.version
        val build = entry.build
        val latest = entry.isLatest
        ChangelogItem(version, build, entry.features, latest)
    }
}
