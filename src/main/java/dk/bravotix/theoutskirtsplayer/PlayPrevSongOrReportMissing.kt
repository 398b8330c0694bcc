/*
 * Plays the entry at prevIdx of the displayed list through setCurrentSong and reports a failed
 * switch to the user. The caller chooses the index.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.widget.Toast

/**
 * prevIdx must be a valid index into displayedList. The ".mp3" suffix is stripped only for the
 * message.
 */
suspend fun playPrevSongOrReportMissing(viewModel: MusicPlayerViewModel, displayedList: List<Song>, prevIdx: Int, context: Context) {
    // An out-of-range prevIdx throws IndexOutOfBoundsException here, before any switch is
    // attempted.
    val success = viewModel.setCurrentSong(displayedList[prevIdx])
    // A failed switch shows a long toast saying the song is gone from the server.
    if (!success) {
        Toast.makeText(
            context,
            "Sangen '${displayedList[prevIdx].name.removeSuffix(".mp3")}' findes ikke længere på serveren",
            Toast.LENGTH_LONG
        ).show()
    }
}
