/*
 * Lays out one song's action controls in a horizontal row: a favorite button, an info button, a
 * warning icon with a report button for missing songs, and optional reorder arrows. Each click
 * handler is a remembered lambda that forwards to the helper of the same name, passing this
 * composable's state holders and callbacks, so the lambda is rebuilt only when its remember keys
 * change. The song's missing flag shapes the row: it disables favorite and info, shows the warning
 * and report button, and hides the move controls. isTV selects smaller sizes for the favorite,
 * info, warning and report controls.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Declared as an AnimatedVisibilityScope extension, so it can only be called inside an
 * animated-visibility content block.
 */
@Suppress("LongMethod")
@Composable
internal fun AnimatedVisibilityScope.SongRowActions(
    song: Song,
    isTV: Boolean,
    viewModel: MusicPlayerViewModel,
    isFavorite: MutableState<Boolean>,
    scope: CoroutineScope,
    telemetryManager: TelemetryManager,
    showMoveButtons: Boolean,
    feedbackSongDetailsData: MutableState<JSONObject?>,
    feedbackDialogSong: MutableState<Song?>,
    onMoveUp: (Int) -> Unit,
    index: Int,
    onMoveDown: (Int) -> Unit,
    songs: List<Song>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The remember keys are the captured values; when none of them change, the same lambda
        // instance is reused across recompositions, and a change to any of them builds a fresh
        // one.
        val toggleFavorite = remember(viewModel, song, isFavorite) {
            { toggleFavorite(viewModel, song, isFavorite) }
        }
        // Disabled for missing songs; the button is 32dp on TV and 48dp elsewhere.
        IconButton(
            onClick = toggleFavorite,
            modifier = Modifier.size(if (isTV) 32.dp else 48.dp),
            enabled = !song.missing,
        ) {
            favoriteIcon(song, isTV, isFavorite)
        }

        val openFeedback = remember(scope, telemetryManager, song) {
            { openFeedback(scope, telemetryManager, song, feedbackSongDetailsData, feedbackDialogSong) }
        }
        IconButton(
            onClick = openFeedback,
            modifier = Modifier.size(if (isTV) 32.dp else 48.dp),
            enabled = !song.missing,
        ) {
            infoIcon(song, isTV)
        }
        // A missing song gets the warning icon and a report button, and no reorder controls.
        if (song.missing) {
            Icon(
                Icons.Default.Warning,
                StringManager.getString("song_missing"),
                modifier = Modifier.size(if (isTV) 16.dp else 24.dp),
                tint = Color.Gray,
            )
            val reportMissingSong = remember(viewModel, song) {
                { reportMissingSong(viewModel, song) }
            }
            Button(
                onClick = reportMissingSong,
                modifier = Modifier.height(if (isTV) 24.dp else 36.dp),
            ) {
                missingLabel(isTV)
            }
        }

        // The move arrows appear only when the caller asks for them and the song is not missing.
        if (showMoveButtons && !song.missing) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val moveSongUp = remember(onMoveUp, index, isFavorite, viewModel, song) {
                    { moveSongUp(onMoveUp, index, viewModel, song, isFavorite) }
                }
                // Up is disabled at index 0, the top of the list.
                IconButton(
                    onClick = moveSongUp,
                    enabled = index > 0,
                ) {
                    moveUpIcon(index)
                }

                val moveSongDown = remember(onMoveDown, index, isFavorite, viewModel, song) {
                    { moveSongDown(onMoveDown, index, viewModel, song, isFavorite) }
                }
                // Down is disabled on the last row: with three songs, index 2 fails 2 < 2. An
                // empty list gives size - 1 = -1, so the button is never enabled.
                IconButton(
                    onClick = moveSongDown,
                    enabled = index < songs.size - 1,
                ) {
                    moveDownIcon(index, songs)
                }
            }
        }
    }
}
