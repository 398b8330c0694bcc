/*
 * Suspend task that makes the song at a chosen index of the displayed list current, and shows a
 * long toast when the view model reports the song missing.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import android.widget.Toast
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import kotlinx.coroutines.CoroutineScope

internal class NextSongTask(
    private val viewModel: MusicPlayerViewModel,
    private val displayedList: List<Song>,
    private val nextIdx: Int,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // nextIdx must be a valid index into displayedList, or this lookup throws.
        val songFound = viewModel.setCurrentSong(displayedList[nextIdx])
        if (!songFound) {
            // The song name loses a trailing .mp3, so Intro.mp3 shows as Intro; other names pass
            // unchanged.
            Toast
                .makeText(
                    context,
                    StringManager
                        .getString(
                            "song_not_found",
                            displayedList[nextIdx]
                                .name
                                .removeSuffix(".mp3")
                        ),
                    Toast.LENGTH_LONG
                    )
                .show()
        }
    }
}
