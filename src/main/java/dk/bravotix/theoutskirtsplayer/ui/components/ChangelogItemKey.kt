package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.data.ChangelogEntry

/** Maps a list index to the key of the changelog entry at that position. */
class ChangelogItemKey(
    private val key: (ChangelogEntry) -> Any,
    private val items: List<ChangelogEntry>
) : (Int) -> Any {

    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
