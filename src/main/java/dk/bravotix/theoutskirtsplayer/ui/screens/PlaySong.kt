/*
 * Asks the view model to switch to a song and, if it reports failure, shows a long toast naming
 * that song.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.content.Context
import android.widget.Toast
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager

suspend fun playSong(
    viewModel: MusicPlayerViewModel,
    song: Song,
    context: Context
) {
    val success = viewModel.setCurrentSong(song)
    if (!success) {
        // The name shown drops a trailing ".mp3" suffix.
        Toast.makeText(context, 
            StringManager.getString("song_not_found", song.name.removeSuffix(".mp3")), 
            Toast.LENGTH_LONG).show()
    }
}
