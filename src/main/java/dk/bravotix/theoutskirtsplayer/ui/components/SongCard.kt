package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.Song

/**
 * Shows the song's cover art image or a placeholder.
 *
 * @param context The application context.
 * @param song The current song.
 * @param coverArt The state that holds the cover art to show.
 */
@Composable
internal fun AnimatedVisibilityScope.SongCard(
    context: Context,
    song: Song,
    coverArt: MutableState<ByteArray?>,
    isTV: Boolean
) {
    // The card is 40dp on TV and 56dp elsewhere. The cover content fills it, so changing this size
    // rescales both art and placeholder.
    Card(
        modifier = Modifier.size(if (isTV) 40.dp else 56.dp),
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        SongCoverContent(context, song, coverArt, isTV)
    }
}
