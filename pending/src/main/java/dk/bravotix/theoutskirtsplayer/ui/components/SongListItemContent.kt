/*
 * Draws one row of a lazy song list as a clickable Card, picking the song by index and treating it
 * as current when its URL equals currentSongUrl. A current row gets a primary-coloured border, a
 * translucent primary container background and a higher elevation, with every size smaller on TV.
 * The favourite flag and the edit dialog flag are created here for each row. They are passed with
 * the callbacks, the view model and the shared dialog states to SongList17Content, which fills the
 * card.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.repeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope

// One row of the song list; the current song gets a border, a pulsing background and a higher elevation
@Composable
internal fun LazyItemScope.SongListItemContent(
    items: List<Song>,
    index: Int,
    currentSongUrl: String,
    isTV: Boolean,
    onSongClick: (Song) -> Unit,
    viewModel: MusicPlayerViewModel,
    coverArtManager: CoverArtManager,
    scope: CoroutineScope,
    screenWidthDp: Int,
    context: Context,
    alwaysShowFavorite: Boolean,
    telemetryManager: TelemetryManager?,
    feedbackSongDetailsData: MutableState<Song?>,
    feedbackDialogSong: MutableState<Song?>,
    showMoveButtons: Boolean,
    onMoveUp: (Song) -> Unit,
    onMoveDown: (Song) -> Unit,
    songs: List<Song>
) {
    // index must be a valid position in items or this lookup throws; the same index is also handed
    // to the row content together with the separate songs list.
    val song = items[index]
    // Matching is by URL only, so two entries with the same URL would both be drawn as current.
    val isCurrentSong = song.url == currentSongUrl
    // Favorite flag taken from the view model, refreshed when the song name changes
    val isFavorite = remember(song.name) { mutableStateOf(viewModel.isFavorite(song)) }
    // Starts hidden and lives as long as this row stays composed; the state object itself is
    // passed down, so the row content can open or close the dialog.
    val showEditDialog = remember { mutableStateOf(false) }

    // Sizes depend on isTV: a current row on TV is 56 dp tall with a 1 dp border, 8 dp corners and
    // 4 dp elevation, against 88 dp, 2 dp, 12 dp and 8 dp on other devices.
    Card(
        modifier = Modifier.fillMaxWidth().height((if (isTV) 56 else 88).dp).clickable(onClick = { onSongClick(song) }).animateItem()
            .then(if (isCurrentSong) Modifier.border(width = (if (isTV) 1 else 2).dp, color = MaterialTheme.colorScheme.primary, shape = RoundedCornerShape(if (isTV) 8.dp else 12.dp)) else Modifier),
        colors = CardDefaults.cardColors(
            containerColor = if (isCurrentSong) {
                // Animation for current song highlight
                val currentSongAlpha by animateFloatAsState(targetValue = 0.8f, animationSpec = repeatable(iterations = Int.MAX_VALUE, animation = tween(1000), repeatMode = RepeatMode.Reverse), label = "currentSongAlpha")
                // The animated value supplies the alpha, so the primary container colour is drawn
                // translucent, with the animation's target at 0.8.
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = currentSongAlpha)
            } else {
                MaterialTheme.colorScheme.surface
            }
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isCurrentSong) {
                if (isTV) 4.dp else 8.dp
            } else {
                if (isTV) 1.dp else 2.dp
            }
        ),
        content = {
            SongList17Content(isTV, song, coverArtManager, scope, screenWidthDp, showEditDialog, context, isCurrentSong, alwaysShowFavorite, viewModel, isFavorite, telemetryManager, feedbackSongDetailsData, feedbackDialogSong, showMoveButtons, onMoveUp, index, onMoveDown, songs)
        }
    )
}
