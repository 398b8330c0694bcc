/*
 * Binds one song to a click callback, giving a no-argument function that passes that song on.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.Song

internal class SongClickAction(
    private val onSongClick: (Song) -> Unit,
    private val song: Song,
) : () -> Unit {
    override fun invoke() {
        onSongClick(song)
    }
}
