/*
 * Single-song counterpart of playPrevSongOrReportMissing. It asks the view model to play the song
 * and, on failure, shows the same missing-song message.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.widget.Toast

/**
 * A false result from setCurrentSong shows a long toast naming the song without ".mp3".
 */
suspend fun playSongOrReportMissing(viewModel: MusicPlayerViewModel, song: Song, context: Context) {
    val success = viewModel.setCurrentSong(song)
    if (!success) {
        Toast.makeText(
            context,
            "Sangen '${song.name.removeSuffix(".mp3")}' findes ikke længere på serveren",
            Toast.LENGTH_LONG
        ).show()
    }
}
