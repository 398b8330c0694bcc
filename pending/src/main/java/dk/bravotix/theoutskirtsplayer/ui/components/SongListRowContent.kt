/*
 * Lays out one song card as a horizontal row: a left block with cover art, title and playing/new
 * indicators, and a right block of action buttons. Expansion, favorite and feedback state arrive
 * as MutableState objects held by the caller, so changes made here are seen outside this
 * composable. With alwaysShowFavorite set, the favorite and feedback buttons show directly;
 * otherwise an expand button reveals SongListDetailsContent. On compact phone screens, expanding
 * also hides the cover and shortens the title. Cover art starts from song.coverArt and is then
 * loaded asynchronously through loadSongCover, keyed on the song's URL.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.CoverArtManager
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Card content for a song entry: cover art, song title with indicators, and the action buttons.
 */
@Composable
fun ColumnScope.SongListRowContent(
    song: Song,
    isTV: Boolean,
    alwaysShowFavorite: Boolean,
    coverArtManager: CoverArtManager,
    scope: CoroutineScope,
    screenWidthDp: Int,
    isExpandedState: MutableState<Boolean>,
    context: Context,
    isCurrentSong: Boolean,
    isFavoriteState: MutableState<Boolean>,
    viewModel: MusicPlayerViewModel,
    telemetryManager: TelemetryManager,
    feedbackSongDetailsDataState: MutableState<JSONObject?>,
    feedbackDialogSongState: MutableState<Song?>,
    showMoveButtons: Boolean,
    onMoveUp: ((Int) -> Unit)?,
    index: Int,
    onMoveDown: ((Int) -> Unit)?,
    songs: List<Song>?
) {
    // Delegating to the passed-in states means assignments here update the caller's state, and
    // reading them makes this composable recompose when they change.
    var isExpanded by isExpandedState
    var isFavorite by isFavoriteState
    var feedbackSongDetailsData by feedbackSongDetailsDataState
    var feedbackDialogSong by feedbackDialogSongState

    // Padding is halved on TV (8dp versus 16dp). SpaceBetween pushes the action buttons to the far
    // end, while the weighted left block takes the remaining width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(if (isTV) 8.dp else 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left side: Cover image + Song info (expands when action buttons are hidden)
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // State to hold the cover art - load asynchronously
            var coverArtBytes by remember(song.url) { mutableStateOf(song.coverArt) }
            // Load cover art asynchronously when song URL changes
            LaunchedEffect(song.url, coverArtManager) {
                // loadSongCover gets a getter and a setter over coverArtBytes rather than the
                // value, so it can check the current bytes and write loaded ones back, which
                // recomposes SongCoverContent. The remember key on song.url resets the bytes to
                // song.coverArt when the song changes, and the effect restarts for a new URL or
                // manager.
                loadSongCover(song = song, scope = scope, coverArtCache = { coverArtBytes }, setCoverArtCache = { coverArtBytes = it }, coverArtManager = coverArtManager)
            }

            // Cover image - always show on TV or for wide screens, hide when actions are visible on compact screens
            AnimatedVisibility(
                visible = !isExpanded || isTV || screenWidthDp >= 600,
                enter = fadeIn() + expandHorizontally(),
                exit = fadeOut() + shrinkHorizontally()
            ) {
                // Worked case: a 360dp phone with the row expanded hides the cover, while a 600dp
                // screen or a TV keeps it whatever the expansion.
                SongCoverContent(isTV, context, song, coverArtBytes)
            }

            // Song info column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Song name with playing and new indicators
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Playing-now icon (TV and mobile)
                    if (isCurrentSong) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = StringManager.getString("playing_now"),
                            modifier = Modifier.size(if (isTV) 16.dp else 20.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }

                    // Song name with truncation for compact mode
                    val baseName = song.name.removeSuffix(".mp3")
                    // Truncation applies only in the same case that hides the cover: expanded, not
                    // TV, and under 600dp. Example: at 380dp the limit is 10, so "Midnight
                    // Highway.mp3" becomes "Midnight Highway" (16 chars) and then "Midnight H...";
                    // at 500dp the limit is 30 and it stays whole.
                    val displayName = if (isExpanded && !isTV && screenWidthDp < 600) {
                        val maxChars = if (screenWidthDp < 400) 10 else 30
                        if (baseName.length > maxChars) {
                            baseName.take(maxChars) + "..."
                        } else {
                            baseName
                        }
                    } else {
                        baseName
                    }

                    // weight(1f, fill = false) lets a long title shrink to leave room for the star
                    // icon without stretching a short one.
                    Text(
                        text = displayName,
                        style = if (isTV) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
                        fontWeight = if (isCurrentSong) FontWeight.Bold else FontWeight.Normal,
                        color = when {
                            // The missing check comes first, so a missing song that is also
                            // current is gray rather than the current-song color, though it is
                            // still bold.
                            song.missing -> Color.Gray
                            isCurrentSong -> MaterialTheme.colorScheme.onPrimaryContainer
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    // The star follows the title only when song.isNew() returns true.
                    if (song.isNew()) {
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = StringManager.getString("new_song"),
                            modifier = Modifier.padding(start = 4.dp).size(if (isTV) 16.dp else 20.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }

                // Show "Playing now" subtitle on both TV and mobile
                if (isCurrentSong) {
                    // Shown only for the current song, as a second line under the title and in
                    // addition to the play icon.
                    Text(
                        text = StringManager.getString("playing_now"),
                        style = if (isTV) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(top = if (isTV) 2.dp else 4.dp)
                    )
                }
            }
        }

        // Action buttons row
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (isTV) 4.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chooses between two action layouts: direct favorite and feedback buttons, or a
            // single expand toggle with a details panel.
            if (alwaysShowFavorite) {
                // Remembered with keys so the click lambda keeps its identity across
                // recompositions. After toggling, it reads back viewModel.isFavorite(song) instead
                // of negating the local flag, so the icon follows what the view model holds.
                val handleFavoriteClick = remember(viewModel, song, isFavoriteState) {
                    { viewModel.toggleFavorite(song); isFavorite = viewModel.isFavorite(song) }
                }
                IconButton(
                    onClick = handleFavoriteClick,
                    modifier = Modifier.size(if (isTV) 32.dp else 48.dp)
                ) {
                    FavoriteIcon(isTV = isTV, isFavorite = isFavorite)
                }
                // Runs in the caller's scope. The dialog song is assigned before the details are
                // fetched, so it is set even while the details are still being loaded.
                val handleFeedback = remember(scope, telemetryManager, song) {
                    {
                        scope.launch {
                            feedbackDialogSong = song
                            feedbackSongDetailsData = telemetryManager.getSongDetails(song.name)
                        }
                        // The explicit Unit makes the lambda return Unit instead of the Job from
                        // launch, matching IconButton's () -> Unit onClick.
                        Unit
                    }
                }
                // Feedback is disabled for missing songs; the favorite button stays enabled.
                IconButton(
                    onClick = handleFeedback,
                    modifier = Modifier.size(if (isTV) 32.dp else 48.dp),
                    enabled = !song.missing
                ) {
                    FeedbackIcon(song = song, isTV = isTV)
                }
            } else {
                // Flips the shared expansion flag, which drives the cover visibility, the title
                // truncation and the details panel.
                val handleExpandedClick = remember { { isExpanded = !isExpanded } }
                IconButton(
                    onClick = handleExpandedClick,
                    modifier = Modifier.size(if (isTV) 32.dp else 48.dp)
                ) {
                    ExpandIcon(song = song, isTV = isTV, isExpanded = isExpanded)
                }
                AnimatedVisibility(
                    visible = isExpanded,
                    enter = fadeIn() + expandHorizontally(),
                    exit = fadeOut() + shrinkHorizontally()
                ) {
                    // Gets the current values plus callbacks that write into the shared states, so
                    // favorite and feedback changes made in the panel show in this row and in the
                    // caller. The move callbacks, index and song list pass through unchanged.
                    SongListDetailsContent(
                        song = song,
                        isTV = isTV,
                        viewModel = viewModel,
                        isFavorite = isFavorite,
                        onFavoriteChange = { isFavorite = it },
                        scope = scope,
                        telemetryManager = telemetryManager,
                        showMoveButtons = showMoveButtons,
                        feedbackSongDetailsData = feedbackSongDetailsData,
                        onFeedbackSongDetailsDataChange = { feedbackSongDetailsData = it },
                        feedbackSong = feedbackDialogSong,
                        onFeedbackSongChange = { feedbackDialogSong = it },
                        onMoveUp = onMoveUp,
                        index = index,
                        onMoveDown = onMoveDown,
                        songs = songs
                    )
                }
            }
        }
    }
}
