/*
 * Suspends while the manager fetches cover art by the song's URL, then writes the result into the
 * shared state.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager

internal suspend fun loadCoverArt(
    manager: CoverArtManager,
    song: Song,
    state: MutableState<ByteArray?>
) {
    val coverArt = manager.getCoverArt(song.url)
    state.value = coverArt
}
