/*
 * Starts a background cover-art load only when the state holds no image yet and the song is not
 * marked missing.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun autoLoadCoverArt(
    coroutineScope: CoroutineScope,
    song: Song,
    coverArt: MutableState<ByteArray?>,
    coverArtManager: CoverArtManager
) {
    // Skipping a non-null state means repeat calls do not reload an image that is already held.
    if (coverArt.value == null && !song.missing) {
        coroutineScope.launch { loadCoverArt(coverArtManager, song, coverArt) }
    }
}
