package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.data.ChangelogEntry

/** Maps a list index to the content type of the changelog entry at that position. */
class ChangelogItemContentType(
    private val contentType: (ChangelogEntry) -> Any?,
    private val items: List<ChangelogEntry>
) : (Int) -> Any? {

    /**
     * A null result is allowed here; an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
