/*
 * A click handler that passes its fixed song to the caller's row-click callback.
 */
package dk.bravotix.theoutskirtsplayer

class SongRowClick(
    private val onSongClick: (Song) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        onSongClick(song)
    }
}
