/*
 * Builds the main player card from a MusicPlayerViewModel's state flows. PlayerSection collects
 * the flows and three looping animations, then hands plain values to PlayerSectionCardContent
 * inside a Card. That content stacks four layers: a background (blurred cover art, the audio
 * visualizer or the app logo), a frosted layer, one of two player layouts and a drag handle. The
 * layout is chosen by sizeFactor: below 0.5 it is CompactPlayerLayout, otherwise
 * ExtendedPlayerLayout, and both are called with the same positional argument list. User actions
 * leave through callbacks: seeks arrive as fractions and are turned into a position, play/pause,
 * cast, notifications and lyrics go straight to the view model, and previous/next, settings and
 * drags go to the caller. While lyrics are shown, a LyricsOverlay is laid over the whole card.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import dk.bravotix.theoutskirtsplayer.MusicPlayerViewModel
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.WaveformData
import dk.bravotix.theoutskirtsplayer.WaveformScrubber
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.formatTime
import dk.bravotix.theoutskirtsplayer.utils.isTelevision

/**
 * The player card on the main screen: the current song over its cover art, the logo or the
 * visualizer, with its times, scrubber and buttons; compact below half of the screen's height
 * ([sizeFactor] is the card's share of it), and the lyrics over it while they are shown. A seek
 * reaches [onSeek] as a position in ms; the drag handle reports to [onDrag] and [onDragEnd].
 */
@Composable
fun PlayerSection(
    viewModel: MusicPlayerViewModel,
    sizeFactor: Float,
    onSeek: (Long) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSettingsClick: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = remember { FocusRequester() }
) {
    // The context is read once here and passed down, where it builds the Coil image requests and
    // answers the television check that hides the drag handle.
    val context = LocalContext.current
    // isPlaying is collected up front because it feeds both the art pulse's target value and the
    // card content.
    val isPlaying by viewModel.isPlaying.collectAsState()
    // Position and duration are collected outside the argument list because the seek lambda needs
    // duration and the lyrics overlay, which sits outside the card, needs position.
    val position by viewModel.currentPosition.collectAsState()
    val duration by viewModel.currentDuration.collectAsState()
    // showLyrics decides whether the overlay is composed at all, and isLoadingLyrics goes both to
    // the card's lyrics button and to the overlay.
    val showLyrics by viewModel.showLyrics.collectAsState()
    val isLoadingLyrics by viewModel.isLoadingLyrics.collectAsState()
    // The art pulses while playing; the glow and the handle's dots always
    val pulse = rememberInfiniteTransition(label = "player")
    // While paused the start and end values are both 1f, so the art scale stays flat at 1. While
    // playing it swings from 1 to 1.05 over 1000 ms and back, a 2 s cycle. The value is passed
    // down as a State, not read here.
    val artScale = pulse.animateFloat(1f, if (isPlaying) 1.05f else 1f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), "art")
    // The glow alpha cycles from 0.3 to 0.6 and back every 3 s, whatever the playback state. The
    // layouts use it directly while playing and at 30% while paused, so the paused range is 0.09
    // to 0.18.
    val glowAlpha = pulse.animateFloat(0.3f, 0.6f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), "glow")
    // The dot pulse runs from 0.5 to 1 and back in 2.4 s. The handle multiplies it by 0.8, so the
    // dots fade between alpha 0.4 and 0.8.
    val dotPulse = pulse.animateFloat(0.5f, 1f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), "dots")
    // The caller's modifier sizes this Box. The Card fills it and the lyrics overlay is matched to
    // it, so both cover exactly the same area.
    Box(modifier) {
        // The card's 24 dp corners match the shape of the frosted border drawn inside it.
        Card(Modifier.fillMaxSize(), shape = RoundedCornerShape(24.dp)) {
            // Flows used only by the card are collected inline, and any new value recomposes
            // PlayerSection and passes fresh values down. The layouts report seeks as a fraction
            // of the track, and the lambda scales it by duration, so 0.25 of a 200000 ms track
            // reaches onSeek as 50000. isCompactLayout flips at exactly 0.5: a sizeFactor of 0.49
            // gives the compact layout and 0.5 the extended one. The visualizer's bar count is
            // fixed at 32 instead of being read from the view model.
            PlayerSectionCardContent(
                isLoading = viewModel.isLoading.collectAsState().value,
                hasCoverArt = viewModel.showCoverArtBackground.collectAsState().value,
                coverArtBytes = viewModel.coverArt.collectAsState().value,
                context = context,
                visualizerSamples = viewModel.realTimeAudioData.collectAsState().value,
                waveformData = viewModel.waveformData.collectAsState().value,
                isPlaying = isPlaying,
                visualizerType = viewModel.visualizerType.collectAsState().value,
                visualizerBarCount = 32,
                visualizerFps = viewModel.visualizerFps.collectAsState().value,
                currentSong = viewModel.currentSong.collectAsState().value,
                isCompactLayout = sizeFactor < 0.5f,
                currentPosition = position,
                duration = duration,
                onPlayPause = viewModel::togglePlayPause,
                onPrevious = onPrevious,
                onNext = onNext,
                onSeek = { fraction -> onSeek((fraction * duration).toLong()) },
                isGeneratingWaveform = viewModel.isGeneratingWaveform.collectAsState().value,
                waveformProgress = viewModel.waveformGenerationProgress.collectAsState().value,
                isSeekBarHidden = context.isTelevision(),
                showVisualizer = viewModel.showVisualizer.collectAsState().value,
                effectiveScrubberType = viewModel.scrubberType.collectAsState().value,
                onSettingsClick = onSettingsClick,
                isCasting = viewModel.isCastConnected.collectAsState().value,
                onCastClick = viewModel::openCastDialog,
                showLyrics = showLyrics,
                onLyricsToggle = viewModel::toggleLyrics,
                hasLyrics = viewModel.hasLyrics.collectAsState().value,
                isLoadingLyrics = isLoadingLyrics,
                sizeFactor = sizeFactor,
                focusRequester = focusRequester,
                hasUnread = viewModel.hasUnreadNotifications.collectAsState().value,
                notificationCount = viewModel.unreadNotificationCount.collectAsState().value,
                onNotificationsClick = viewModel::openNotificationDialog,
                onDragEnd = onDragEnd,
                onDrag = onDrag,
                artScale = artScale,
                glowAlpha = glowAlpha,
                dotPulse = dotPulse
            )
        }
        // The overlay is composed after the Card in the same Box, so it draws over the whole card
        // and receives touches there before the card does.
        if (showLyrics) {
            // matchParentSize gives the overlay the Box's size once the card has been measured,
            // without letting the overlay change that size. The close action passes false instead
            // of toggling, so closing can never reopen the lyrics.
            LyricsOverlay(
                viewModel.currentLyrics.collectAsState().value, position, isLoadingLyrics,
                viewModel.lyricsAutoScroll.collectAsState().value, viewModel::toggleLyricsAutoScroll,
                { viewModel.toggleLyrics(false) }, Modifier.matchParentSize()
            )
        }
    }
}

// Content of the player card: the cover art or visualizer background, the frosted
// surface, the compact or extended player layout, and the drag handle with its
// row of indicator dots.
@Composable
private fun ColumnScope.PlayerSectionCardContent(
        isLoading: Boolean,
        hasCoverArt: Boolean,
        coverArtBytes: ByteArray?,
        context: Context,
        visualizerSamples: List<Float>,
        waveformData: WaveformData?,
        isPlaying: Boolean,
        visualizerType: VisualizerType,
        visualizerBarCount: Int,
        visualizerFps: Int,
        currentSong: Song?,
        isCompactLayout: Boolean,
        currentPosition: Long,
        duration: Long,
        onPlayPause: () -> Unit,
        onPrevious: () -> Unit,
        onNext: () -> Unit,
        onSeek: (Float) -> Unit,
        isGeneratingWaveform: Boolean,
        waveformProgress: Float,
        isSeekBarHidden: Boolean,
        showVisualizer: Boolean,
        effectiveScrubberType: ScrubberType,
        onSettingsClick: () -> Unit,
        isCasting: Boolean,
        onCastClick: () -> Unit,
        showLyrics: Boolean,
        onLyricsToggle: (Boolean) -> Unit,
        hasLyrics: Boolean,
        isLoadingLyrics: Boolean,
        sizeFactor: Float,
        focusRequester: FocusRequester,
        hasUnread: Boolean,
        notificationCount: Int,
        onNotificationsClick: () -> Unit,
        onDragEnd: () -> Unit,
        onDrag: (delta: Float) -> Unit,
        artScale: State<Float>,
        glowAlpha: State<Float>,
        dotPulse: State<Float>
) {
    // Children draw in order: background, then frosted layer, then player layout, then drag
    // handle, so each sits above the ones before it. Reordering these blocks changes what covers
    // what.
    Box(modifier = Modifier.fillMaxSize()) {
        // --- Background ---
        // Visualizer handles its own background, otherwise show cover art
        if (showVisualizer && !isLoading) {
            // When coverArt exists, render it blurred below the visualizer canvas
            // so the visualizer bars sit on top while the art colours bleed through.
            if (hasCoverArt && coverArtBytes != null) {
                // The raw cover bytes go to Coil directly as the request data. Crossfade fades in
                // new art when the song changes, and Crop fills the card with no letterboxing,
                // cutting off whatever overhangs.
                AsyncImage(
                        model =
                                ImageRequest.Builder(context)
                                        .data(coverArtBytes)
                                        .crossfade(true)
                                        .build(),
                        contentDescription = "Cover art baggrund",
                        modifier = Modifier.fillMaxSize().blur(4.dp),
                        contentScale = ContentScale.Crop
                )
            }

            // Real-time samples win whenever that list is non-empty. Otherwise the precomputed
            // waveform's samples are used, and with no waveform either the visualizer receives
            // null.
            AudioVisualizer(
                    isPlaying = isPlaying,
                    rawSamples = if (visualizerSamples.isNotEmpty()) visualizerSamples else waveformData?.samples,
                    modifier = Modifier.fillMaxSize(),
                    type = visualizerType,
                    // The visualizer only draws its own background when no blurred art lies beneath it
                    showBackground = !hasCoverArt || coverArtBytes == null,
                    barCount = visualizerBarCount,
                    fps = visualizerFps
            )
        } else {
            // Blurred cover art of the current song
            if (coverArtBytes != null && currentSong != null) {
                // This branch runs when the visualizer is off or the player is loading. The art is
                // shown only when a song is also current, so leftover bytes with no song fall
                // through to the logo.
                AsyncImage(
                        model =
                                ImageRequest.Builder(context)
                                        .data(coverArtBytes)
                                        .crossfade(true)
                                        .build(),
                        contentDescription = "Cover art baggrund",
                        modifier = Modifier.fillMaxSize().blur(2.dp),
                        contentScale = ContentScale.Crop
                )
            } else {
                // Default app logo background when nothing is playing
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The logo is loaded from the app's bundled assets through an android_asset
                    // file URI. It is blurred by 3 dp and then darkened by the 30% black Box drawn
                    // after it.
                    AsyncImage(
                            model =
                                    ImageRequest.Builder(context)
                                            .data("file:///android_asset/app-logo.webp")
                                            .crossfade(true)
                                            .build(),
                            contentDescription = "App logo baggrund",
                            modifier = Modifier.fillMaxSize().blur(3.dp),
                            contentScale = ContentScale.Crop
                    )
                    // Subtle dark overlay to keep UI elements legible
                    Box(
                            modifier =
                                    Modifier.fillMaxSize()
                                            .background(
                                                    color = Color.Black.copy(alpha = 0.3f)
                                            )
                    )
                }
            }
        }

        // Frosted surface with a thin highlight border, skipped when the visualizer
        // draws its own background
        if (!showVisualizer || (showVisualizer && hasCoverArt) || isLoading) {
            // The condition reduces to: drawn unless the visualizer is on, the hasCoverArt flag is
            // off and nothing is loading. The fill is a vertical surface gradient at 45%, 35% and
            // 45% alpha, more opaque at the top and bottom than in the middle. The border is
            // brightest at the top, fades out midway and returns faintly at the bottom.
            Box(
                    modifier =
                            Modifier.fillMaxSize()
                                    .background(
                                            brush =
                                                    Brush.verticalGradient(
                                                            colors =
                                                                    listOf(
                                                                            MaterialTheme.colorScheme
                                                                                    .surface.copy(
                                                                                    alpha = 0.45f
                                                                            ),
                                                                            MaterialTheme.colorScheme
                                                                                    .surface.copy(
                                                                                    alpha = 0.35f
                                                                            ),
                                                                            MaterialTheme.colorScheme
                                                                                    .surface.copy(
                                                                                    alpha = 0.45f
                                                                            )
                                                                    )
                                                    )
                                    )
                                    .border(
                                            width = 1.dp,
                                            brush =
                                                    Brush.verticalGradient(
                                                            colors =
                                                                    listOf(
                                                                            Color.White.copy(
                                                                                    alpha = 0.15f
                                                                            ),
                                                                            Color.Transparent,
                                                                            Color.White.copy(
                                                                                    alpha = 0.08f
                                                                            )
                                                                    )
                                                    ),
                                            shape = RoundedCornerShape(24.dp)
                                    )
            )
        }

        // --- Player UI ---
        // Render either the compact or the extended layout
        // Both layouts take the same 45 arguments in the same order; those they do not use get
        // neutral values. The animation states are read here, so this content follows them.
        if (isCompactLayout) {
            // After glowAlpha the slots fill the compact signature in order: false is
            // shuffleEnabled, {} is onShuffleChange, false is repeatEnabled, then two more no-op
            // lambdas, then compact. The {} in the 38th slot makes onButtonFocusChange a no-op. In
            // ExtendedPlayerLayout the same slots land on its own names, for example sizeFactor in
            // scaleFactor and onCastClick in onCast. Many neighbouring slots share a type, so
            // moving a parameter in either signature could shift values without a compile error.
            CompactPlayerLayout(
                    currentSong, coverArtBytes, isPlaying, currentPosition, duration, onPlayPause, onNext,
                    onPrevious, onSeek, waveformData, isGeneratingWaveform, waveformProgress,
                    artScale.value, glowAlpha.value, false, {}, false, {}, {},
                    isCompactLayout, showVisualizer, {}, visualizerType, {}, visualizerSamples, hasCoverArt,
                    {}, effectiveScrubberType, {}, onSettingsClick, isCasting, null, onCastClick, showLyrics,
                    onLyricsToggle, hasLyrics, isLoadingLyrics, {}, sizeFactor, focusRequester, {}, false,
                    hasUnread, notificationCount, onNotificationsClick
            )
        } else {
            // Extended layout
            ExtendedPlayerLayout(
                    currentSong, coverArtBytes, isPlaying, currentPosition, duration, onPlayPause, onNext,
                    onPrevious, onSeek, waveformData, isGeneratingWaveform, waveformProgress,
                    artScale.value, glowAlpha.value, false, {}, false, {}, {},
                    isCompactLayout, showVisualizer, {}, visualizerType, {}, visualizerSamples, hasCoverArt,
                    {}, effectiveScrubberType, {}, onSettingsClick, isCasting, null, onCastClick, showLyrics,
                    onLyricsToggle, hasLyrics, isLoadingLyrics, {}, sizeFactor, focusRequester, {}, false,
                    hasUnread, notificationCount, onNotificationsClick
            )
        }

        // Drag handle at the bottom edge of the card
        if (!isSeekBarHidden) {
            // Hidden on TV (isSeekBarHidden), where nothing drags. Its height is 20 dp, less 4
            // dp of bottom padding, leaving a 16 dp strip with the 3 dp dots centred in it.
            Box(
                    modifier =
                            Modifier.align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .height(20.dp)
                                    .padding(bottom = 4.dp)
                                    .pointerInput(Unit) {
                                        // dragAmount.y is negative when the finger moves up, so
                                        // negating it makes upward drags positive: a 12 px upward
                                        // move reports 12 to onDrag. Consuming each change keeps
                                        // the movement from also reaching gesture handlers under
                                        // the handle. Drags register only after the pointer passes
                                        // the touch slop.
                                        detectDragGestures(
                                                onDragEnd = onDragEnd,
                                                onDrag = { change, dragAmount ->
                                                    val delta = -dragAmount.y
                                                    onDrag(delta)
                                                    change.consume()
                                                }
                                        )
                                    },
                    contentAlignment = Alignment.Center
            ) {
                // Three 20 × 3 dp bars with two 4 dp gaps make a 68 dp row, centred in the 16 dp
                // strip left after the bottom padding.
                Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // The index runs 0, 1, 2. All three bars read the same dotPulse value, so they
                    // fade together rather than in sequence.
                    repeat(3) {
                        Box(
                                modifier =
                                        Modifier.size(20.dp, 3.dp)
                                                .background(
                                                        color =
                                                                MaterialTheme.colorScheme.onSurface
                                                                        .copy(
                                                                                alpha =
                                                                                        dotPulse.value *
                                                                                                0.8f
                                                                        ),
                                                        shape = RoundedCornerShape(1.5.dp)
                                                )
                        )
                        // A spacer follows only the first two bars, so no trailing gap pushes the
                        // row off centre.
                        if (it < 2) Spacer(modifier = Modifier.width(4.dp))
                    }
                }
            }
        }
    }
}

// Part of the PlayerSection file: the compact player layout, which arranges the track title,
// the time readout, the header buttons, the waveform or slider, and the transport controls.
// Its icon and toggle helpers follow it.
@Composable
private fun CompactPlayerLayout(
    song: Song?,
    albumArt: ByteArray?,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Float) -> Unit,
    data: WaveformData?,
    isGeneratingWaveform: Boolean,
    waveformProgress: Float,
    artScale: Float,
    glowAlpha: Float,
    shuffleEnabled: Boolean,
    onShuffleChange: (Boolean) -> Unit,
    repeatEnabled: Boolean,
    onRepeatChange: (Boolean) -> Unit,
    onQueueClick: () -> Unit,
    compact: Boolean,
    showVisualizer: Boolean = false,
    onVisualizerToggle: (Boolean) -> Unit = {},
    visualizerType: VisualizerType = VisualizerType.SPECTRUM_BARS,
    onVisualizerTypeChange: (VisualizerType) -> Unit = {},
    visBars: List<Float> = emptyList(),
    hasCoverArt: Boolean = true,
    onVisualizerVisibilityChange: (Boolean) -> Unit = {},
    scrubberType: ScrubberType = ScrubberType.WAVEFORM,
    onScrubberTypeChange: (ScrubberType) -> Unit = {},
    onSettingsClick: () -> Unit = {},
    isCasting: Boolean = false,
    subtitle: String? = null,
    onCastClick: () -> Unit = {},
    lyricsShown: Boolean = false,
    onLyricsToggle: (Boolean) -> Unit = {},
    hasLyrics: Boolean = false,
    isLoadingLyrics: Boolean = false,
    onButtonFocusChange: (Boolean) -> Unit = {},
    sizeFactor: Float,
    focusRequester: FocusRequester,
    onSwapToVisualizer: () -> Unit = {},
    showSideControls: Boolean = false,
    hasUnread: Boolean = false,
    notificationCount: Int = 0,
    onNotificationsClick: () -> Unit = {}) {
    val context = LocalContext.current

    // scale sizes the buttons, the play area, the text and the waveform height. It is stepped by
    // sizeFactor with inclusive lower bounds: 0.45 gives 0.85, 0.3 gives 0.70 and 0.29 gives 0.60.
    // PlayerSection chooses this layout only below 0.5, so from that caller the values seen are
    // 0.85, 0.70 and 0.60.
    val scale = when {
        sizeFactor >= 0.60f -> 1.0f
        sizeFactor >= 0.45f -> 0.85f
        sizeFactor >= 0.30f -> 0.70f
        else -> 0.60f
    } // Extremely small
    // compactControlScale sizes only the icons inside the buttons, and while compact it shrinks
    // more gently than scale. At sizeFactor 0.35, scale is 0.70, so a button is 33.6 dp while its
    // icon is 24 × 0.85 = 20.4 dp.
    val compactControlScale = if (compact) {
        when {
            sizeFactor >= 0.60f -> 1.0f
            sizeFactor >= 0.45f -> 0.95f
            sizeFactor >= 0.30f -> 0.85f
            else -> 0.75f // Very small
        }
    } else {
        // Outside compact mode the icons follow the same steps as the buttons around them.
        scale
    }

    // SpaceBetween pins the header row to the top of the 16 dp padded area and the
    // seek-and-controls column to the bottom, leaving the spare height between them.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
      verticalArrangement = Arrangement.SpaceBetween,
    ) {
          // The title column takes weight 1, so it gets whatever width the button row leaves, and
          // a long title ellipsizes instead of pushing the buttons out.
          Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
          ) {
            // Left side: Song title
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
              // removeSuffix is case-sensitive and strips only a trailing .mp3: "Song.mp3" shows
              // as "Song", but "Song.MP3" or "Song.flac" keep their extension. The font is 18 sp
              // times scale while compact, which is 12.6 sp at 0.70. The title drops to one line
              // once scale is below 0.8.
              Text(
                text = song?.name?.removeSuffix(".mp3") ?: StringManager.getString("no_song_selected"),
                style =
                  MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = ((if (compact) 18.sp else 20.sp).value * scale).sp
                  ),
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = if (scale < 0.8f) 1 else 2, // Single line for smaller visualizers
                overflow = TextOverflow.Ellipsis
              )
              // The elapsed/total readout appears only when there is a song. The waveform branch
              // below has no time labels of its own, so this line is the only time display
              // alongside the waveform.
              if (song != null) {
                  // Both values go through formatTime, and the style's font size is multiplied by
                  // scale. For example, a 14 sp bodyMedium becomes 9.8 sp at 0.70.
                  Text(
                    text = "${formatTime(position)} / ${formatTime(duration)}",
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = (MaterialTheme.typography.bodyMedium.fontSize.value * scale).sp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                  )
                }
            }

            // Right side: lyrics, cast, notifications and settings buttons
            Row(
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.CenterVertically
            ) {
              // Lyrics toggle
              if (compact && (hasLyrics || isLoadingLyrics)) {
                // The click goes through requestToggle, so it asks for the opposite of
                // lyricsShown. The view model decides the new state, which comes back here as
                // lyricsShown on the next composition. The button appears only while compact and
                // while lyrics exist or are loading.
                IconButton(
                  onClick = { requestToggle(onLyricsToggle, lyricsShown) },
                  modifier =
                    Modifier.size(48.dp * scale)
                      .background(
                        color =
                          if (lyricsShown) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                          } else {
                            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
                          },
                        shape = CircleShape
                      )
                      .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
                ) {
                  // During loading, a spinner sized like the icon takes its place. The onTertiary
                  // colour matches the tertiary background used while lyrics are hidden.
                  if (isLoadingLyrics) {
                    // Show loading indicator instead of the lyrics icon
                    CircularProgressIndicator(
                      modifier = Modifier.size(24.dp * compactControlScale),
                      color = MaterialTheme.colorScheme.onTertiary,
                      strokeWidth = 2.dp
                    )
                  } else {
                    // The description follows lyricsShown, so a screen reader announces the action
                    // the click would perform rather than the current state.
                    Icon(
                      imageVector = Icons.Default.MusicNote,
                      contentDescription = if (lyricsShown) StringManager.getString("hide_lyrics") else StringManager.getString("show_lyrics"),
                      modifier = Modifier.size(24.dp * compactControlScale),
                      tint = if (lyricsShown) {
                        MaterialTheme.colorScheme.onPrimary
                      } else {
                        MaterialTheme.colorScheme.onTertiary
                      }
                    )
                  }
                }
              }

              // Cast button
              IconButton(
                onClick = onCastClick,
                modifier =
                  Modifier.size(48.dp * scale)
                    .background(
                      color =
                        if (isCasting) {
                          MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                        } else {
                          MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)
                        },
                      shape = CircleShape
                    )
                    .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
              ) {
                // isCasting only changes the icon and colours. The click always goes to
                // onCastClick, which PlayerSection wires to openCastDialog whether or not a
                // session is active.
                Icon(
                  imageVector = if (isCasting) Icons.Default.CastConnected else Icons.Default.Cast,
                  contentDescription = StringManager.getString("cast"),
                  modifier = Modifier.size(24.dp * compactControlScale),
                  tint = if (isCasting) {
                    MaterialTheme.colorScheme.onPrimary
                  } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                  }
                )
              }

              // Notifications button with unread badge
              Box {
                // The button and its badge share a Box that wraps the button, so aligning the
                // badge to TopEnd places it on the button's top-right corner.
                IconButton(
                  onClick = onNotificationsClick,
                  modifier =
                    Modifier.size(48.dp * scale)
                      .background(
                        color =
                          if (hasUnread) {
                            MaterialTheme.colorScheme.error.copy(alpha = 0.9f)
                          } else {
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f)
                          },
                        shape = CircleShape
                      )
                      .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
                ) {
                  Icon(
                    imageVector = Icons.Default.Notifications,
                    contentDescription = StringManager.getString("notifications"),
                    modifier = Modifier.size(24.dp * compactControlScale),
                    tint = if (hasUnread) {
                      MaterialTheme.colorScheme.onError
                    } else {
                      MaterialTheme.colorScheme.onSurfaceVariant
                    }
                  )
                }

                // Notification count
                if (hasUnread && notificationCount > 0) {
                  // The badge needs both the flag and a positive count. With hasUnread set but a
                  // count of 0, the button still turns to the error colour but shows no number.
                  Box(
                    modifier =
                      Modifier.align(Alignment.TopEnd)
                        .size(16.dp)
                        .background(MaterialTheme.colorScheme.error, CircleShape),
                    contentAlignment = Alignment.Center
                  ) {
                    // Counts above 99 are capped in the text: 100 or 150 both read "99+", while 42
                    // reads "42". The fixed 16 dp circle leaves little room for more digits.
                    Text(
                      text = if (notificationCount > 99) "99+" else notificationCount.toString(),
                      style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                      color = MaterialTheme.colorScheme.onError
                    )
                  }
                }
              }

              // Settings button
              IconButton(
                onClick = onSettingsClick,
                modifier =
                  Modifier.size(48.dp * scale)
                    .background(
                      color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.8f),
                      shape = CircleShape
                    )
                    .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
              ) {
                // Settings always uses the primaryContainer colours, since it has no state to
                // reflect. Its click goes to the caller's onSettingsClick.
                Icon(
                  imageVector = Icons.Default.Settings,
                  contentDescription = StringManager.getString("settings"),
                  modifier = Modifier.size(24.dp * compactControlScale),
                  tint = MaterialTheme.colorScheme.onPrimaryContainer
                )
              }
            }
          }

        // Seek area and playback controls
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          // Without a song neither scrubber is shown, while the transport row below still is.
          if (song != null) {
            // Only WAVEFORM selects the waveform. Every other scrubber type falls to the Slider
            // branch.
            if (scrubberType == ScrubberType.WAVEFORM) {
              // The clip rounds the translucent backdrop to 16 dp corners, and the scrubber drawn
              // inside is clipped with it.
              Box(
                modifier =
                  Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f))
              ) {
                // The height is 60 dp times scale with a 30 dp floor, which gives 42 dp at 0.70.
                // The last argument is position over duration, or 0 when duration is 0 so that
                // nothing divides by zero: 30 s into a 120 s track gives 0.25.
                WaveformScrubber(
                  data?.samples ?: emptyList(),
                  waveformProgress,
                  onSeek,
                  Modifier.fillMaxWidth()
                    .height((60.dp * scale).coerceAtLeast(30.dp))
                    .padding(4.dp),
                  MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                  MaterialTheme.colorScheme.onPrimary,
                  Color.Transparent,
                  isGeneratingWaveform,
                  if (duration > 0) position.toFloat() / duration.toFloat() else 0f,
                )
              }
            } else {
              // The Slider's value is the same guarded fraction, within its default 0 to 1 range,
              // so onValueChange hands onSeek a fraction directly. It fires on every movement of
              // the thumb, so a drag issues many seeks.
              Column(modifier = Modifier.fillMaxWidth()) {
                // Seek bar
                Slider(
                  value = if (duration > 0) position.toFloat() / duration.toFloat() else 0f,
                  onValueChange = { newValue -> onSeek(newValue) },
                  modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                  colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f)
                  )
                )

                // Time labels
                Row(
                  modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                  horizontalArrangement = Arrangement.SpaceBetween,
                  verticalAlignment = Alignment.Top
                ) {
                  // Elapsed time sits at the left and total time at the right, both scaled like
                  // the other body text. With the Slider these labels appear in addition to the
                  // header readout.
                  Text(
                    text = formatTime(position),
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = (MaterialTheme.typography.bodySmall.fontSize.value * scale).sp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                  )
                  Text(
                    text = formatTime(duration),
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = (MaterialTheme.typography.bodySmall.fontSize.value * scale).sp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                  )
                }
              }
            }
          }

          // Controls row - responsive layout
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Previous button
            IconButton(
              onClick = onPrevious,
              modifier =
                Modifier.size(48.dp * scale)
                  .background(
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                    shape = CircleShape
                  )
                  .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
            ) {
              // Icons use compactControlScale while the buttons use scale, so at small sizes the
              // icon fills a larger share of its button.
              PreviousSongIcon(scale = compactControlScale)
            }

            // Play/Pause button with larger size and a glow behind it
            Box(
              modifier = Modifier.size(90.dp * scale),
              contentAlignment = Alignment.Center
            ) {
              // The glow box is 90 dp times scale, drawn under the play button and scaled by 0.9 ×
              // artScale. At scale 0.70 that is 63 dp shrunk to about 56.7 dp, pulsing up to about
              // 59.5 dp while playing.
              if (isPlaying) {
                Box(
                  modifier =
                    Modifier.size(90.dp * scale)
                      .scale(0.9f * artScale)
                      .clip(CircleShape)
                      .background(
                        Brush.radialGradient(
                          listOf(
                            MaterialTheme.colorScheme.primary.copy(alpha = glowAlpha),
                            Color.Transparent
                          )
                        )
                      )
                )
              } else {
                // While paused artScale stays at 1, so the glow keeps a steady size, but its alpha
                // (30% of glowAlpha) still varies between 0.09 and 0.18.
                Box(
                  modifier =
                    Modifier.size(90.dp * scale)
                      .scale(0.9f * artScale)
                      .clip(CircleShape)
                      .background(
                        Brush.radialGradient(
                          listOf(
                            MaterialTheme.colorScheme.secondary.copy(alpha = 0.3f * glowAlpha),
                            Color.Transparent
                          )
                        )
                      )
                )
              }

              // The 72 dp × scale button is drawn after the glow so it sits on top, and it pulses
              // with artScale. It carries the focus requester, so a focus request from
              // PlayerSection lands on play/pause.
              IconButton(
                onClick = onPlayPause,
                modifier =
                  Modifier.size(72.dp * scale)
                    .scale(artScale)
                    .background(
                      brush = Brush.radialGradient(
                        if (isPlaying) {
                          listOf(
                            MaterialTheme.colorScheme.primary,
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                          )
                        } else {
                          listOf(
                            MaterialTheme.colorScheme.secondary,
                            MaterialTheme.colorScheme.secondary.copy(alpha = 0.8f)
                          )
                        }
                      ),
                      shape = CircleShape
                    )
                    .focusRequester(focusRequester)
                    .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
              ) {
                // The play/pause icon is drawn at 40 dp times compactControlScale, larger than the
                // 24 dp side icons.
                playPauseIcon(
                  isPlaying = isPlaying,
                  compact = compact,
                  scale = compactControlScale
                )
              }
            }

            // Next button
            IconButton(
              onClick = onNext,
              modifier =
                Modifier.size(48.dp * scale)
                  .background(
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                    shape = CircleShape
                  )
                  .onFocusChanged { focusState -> onButtonFocusChange(focusState.isFocused) }
            ) {
              // Next mirrors Previous: same button colours and sizes, with the icon at
              // compactControlScale.
              NextSongIcon(scale = compactControlScale)
            }
          }
        }
    }
}

// Icon and toggle helpers used by the compact player layout.
@Composable
private fun PreviousSongIcon(scale: Float) {
    // The icon is 24 dp times the given scale, for example 20.4 dp at 0.85. Its description is the
    // previous_song string from StringManager.
    Icon(
        imageVector = Icons.Default.SkipPrevious,
        contentDescription = StringManager.getString("previous_song"),
        modifier = Modifier.size(24.dp * scale),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Pause shows while playing and play shows while paused, in both the icon and the spoken
 * description. The tint matches the primary or secondary fill of the button behind it.
 */
@Composable
private fun playPauseIcon(isPlaying: Boolean, compact: Boolean, scale: Float) {
    Icon(
        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        if (isPlaying) StringManager.getString("pause") else StringManager.getString("play"),
        Modifier.size(40.dp * scale),
        tint = if (isPlaying) MaterialTheme.colorScheme.onPrimary
        else MaterialTheme.colorScheme.onSecondary
    )
}

@Composable
private fun NextSongIcon(scale: Float) {
    // Same sizing as PreviousSongIcon, with the next_song description.
    Icon(
        imageVector = Icons.Default.SkipNext,
        contentDescription = StringManager.getString("next_song"),
        modifier = Modifier.size(24.dp * scale),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * The callback gets the requested state, not the current one. For example, while on
 * (isOn = true) it receives false.
 */
private fun requestToggle(onToggle: (Boolean) -> Unit, isOn: Boolean) {
    // No state is stored here. The result depends only on the isOn passed at the call site, which
    // the compact lyrics button takes from lyricsShown.
    onToggle(!isOn)
}

// Expanded player screen: title, control buttons, waveform or slider scrubber with
// playback times, and the previous / play-pause / next controls.
@Composable
private fun ExtendedPlayerLayout(
    song: Song?,
    albumArt: ByteArray?,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Float) -> Unit,
    data: WaveformData?,
    isGeneratingWaveform: Boolean,
    waveformProgress: Float,
    artScale: Float,
    glowAlpha: Float,
    isEnabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    isVisible: Boolean,
    onVisibilityChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    compact: Boolean,
    showVisualizer: Boolean = false,
    onDetailsToggle: (Boolean) -> Unit = {},
    visualizerType: VisualizerType = VisualizerType.SPECTRUM_BARS,
    onVisualizerTypeChange: (VisualizerType) -> Unit = {},
    spectrum: List<Float> = emptyList(),
    hasCoverArt: Boolean = true,
    onSpectrumToggle     : (Boolean) -> Unit = {},
    scrubberType: ScrubberType = ScrubberType.WAVEFORM,
    onScrubberTypeChange: (ScrubberType) -> Unit = {},
    onSettings: () -> Unit = {},
    isCasting: Boolean = false,
    lyrics: String? = null,
    onCast: () -> Unit = {},
    showLyrics: Boolean = false,
    onLyricsToggle: (Boolean) -> Unit = {},
    hasLyrics: Boolean = false,
    isLoadingLyrics: Boolean = false,
    onFocusChange: (Boolean) -> Unit = {},
    scaleFactor: Float,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit = {},
    isExpanded: Boolean = false,
    hasUnread: Boolean = false,
    notificationCount: Int = 0,
    onNotifications: () -> Unit = {},
) {
    // This layout checks isTelevision itself, both to show the lyrics button and to choose the
    // icon scaling.
    val context = LocalContext.current
    val isTelevision = context.isTelevision()

    // Enhanced scale factor with better granularity for very small sizes
    val adjustedScaleFactor = when {
        // The lower bounds are inclusive: 0.6 gives 1.0 and 0.45 gives 0.85. PlayerSection shows
        // this layout only from sizeFactor 0.5 up, so from there the factor is 0.85 below 0.6 and
        // 1.0 from 0.6.
        scaleFactor >= 0.6f -> 1.0f  // Large size - normal scaling
        scaleFactor >= 0.45f -> 0.85f // Medium size - slightly smaller
        scaleFactor >= 0.3f -> 0.7f   // Small size - much smaller
        else -> 0.6f                  // Very small size - compact
    }

    // Icon scale factor; television uses its own, larger steps
    val spacingFactor = if (isTelevision) {
        // On television, icons shrink less than their buttons. At 0.55 the buttons use 0.85 but
        // the icons 0.95, so a 48 dp button becomes 40.8 dp holding a 22.8 dp icon.
        when {
            scaleFactor >= 0.6f -> 1.0f
            scaleFactor >= 0.45f -> 0.95f
            scaleFactor >= 0.3f -> 0.85f
            else -> 0.75f
        }
    } else {
        // Use regular phone scaling
        adjustedScaleFactor
    }

    // The 20 dp padding frames the content, and SpaceBetween spreads the header, the scrubber
    // column and the playback row over the height. With no song the middle column is empty but
    // still takes its slot.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Song title and control buttons with scaling
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the title the width the button row leaves. The headline font scales
            // with adjustedScaleFactor, and at 0.85 or 1.0 the title may use two lines, since the
            // one-line cutoff is 0.8.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Song title with enhanced scaling
                Text(
                    text = song?.name?.removeSuffix(".mp3") ?: StringManager.getString("no_song_selected"),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (adjustedScaleFactor < 0.8f) 1 else 2, // Single line for very small sizes
                    style = MaterialTheme.typography.headlineLarge.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = (MaterialTheme.typography.headlineLarge.fontSize.value * adjustedScaleFactor).sp
                    )
                )
            }

            // Control buttons with scaling
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Lyrics button (TV only)
                if (isTelevision && (hasLyrics || isLoadingLyrics)) {
                    // Appears only on television while lyrics exist or are loading. Each click
                    // passes the negation of the current showLyrics, so the state itself is held
                    // by the caller.
                    IconButton(
                        onClick = { onLyricsToggle(!showLyrics) },
                        modifier = Modifier
                            .size(48.dp * adjustedScaleFactor)
                            .background(
                                color = if (showLyrics)
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                                else
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f),
                                shape = CircleShape
                            )
                            .onFocusChanged { state ->
                                onFocusChange(state.isFocused)
                            }
                    ) {
                        // While lyrics are loading a spinner replaces the note icon, but the
                        // button stays clickable and still toggles lyrics.
                        if (isLoadingLyrics) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp * spacingFactor),
                                color = MaterialTheme.colorScheme.onTertiary,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.MusicNote,
                                contentDescription = if (showLyrics) StringManager.getString("hide_lyrics") else StringManager.getString("show_lyrics"),
                                tint = if (showLyrics)
                                    MaterialTheme.colorScheme.onPrimary
                                else
                                    MaterialTheme.colorScheme.onTertiary,
                                modifier = Modifier.size(24.dp * spacingFactor)
                            )
                        }
                    }
                }
                // Cast button
                IconButton(
                    onClick = { onCast() },
                    modifier = Modifier
                        .size(48.dp * adjustedScaleFactor)
                        .background(
                            color = if (isCasting)
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                            else
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .onFocusChanged { state ->
                            onFocusChange(state.isFocused)
                        }
                ) {
                    // The colours and icon follow isCasting, but the click calls onCast
                    // regardless, which from PlayerSection opens the cast dialog.
                    Icon(
                        imageVector = if (isCasting)
                            Icons.Default.CastConnected
                        else
                            Icons.Default.Cast,
                        contentDescription = StringManager.getString("cast"),
                        tint = if (isCasting)
                            MaterialTheme.colorScheme.onPrimary
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(24.dp * spacingFactor)
                    )
                }

                // The wrapper Box lets the badge align to the button's TopEnd corner, while its
                // TopStart alignment only places the button itself.
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    // Clicks go to onNotifications whether or not anything is unread; hasUnread
                    // changes only the colours.
                    IconButton(
                        onClick = onNotifications,
                        modifier = Modifier
                            .size(48.dp * adjustedScaleFactor)
                            .background(
                                color = if (hasUnread)
                                    MaterialTheme.colorScheme.error.copy(alpha = 0.9f)
                                else
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                                shape = CircleShape
                            )
                            .onFocusChanged { state ->
                                onFocusChange(state.isFocused)
                            }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Notifications,
                            contentDescription = StringManager.getString("notifications"),
                            tint = if (hasUnread)
                                MaterialTheme.colorScheme.onError
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(24.dp * spacingFactor)
                        )
                    }

                    // Badge with unread count
                    if (hasUnread && notificationCount > 0) {
                        // Drawn only when the unread flag is set and the count is positive, so a
                        // zero or negative count never produces an empty badge.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(16.dp)
                                .background(
                                    color = MaterialTheme.colorScheme.error,
                                    shape = CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // Same cap as the compact badge: any count of 100 or more reads "99+".
                            Text(
                                text = if (notificationCount > 99) "99+" else notificationCount.toString(),
                                color = MaterialTheme.colorScheme.onError,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 10.sp
                                )
                            )
                        }
                    }
                }

                // Settings button
                IconButton(
                    onClick = { onSettings() },
                    modifier = Modifier
                        .size(48.dp * adjustedScaleFactor)
                        .background(
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .onFocusChanged { state ->
                            onFocusChange(state.isFocused)
                        }
                ) {
                    // onSettings is PlayerSection's onSettingsClick, delivered through the 30th
                    // slot of the shared argument list.
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = StringManager.getString("settings"),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.size(24.dp * spacingFactor)
                    )
                }
            }
        }

        // Scrubber section with enhanced scaling
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Waveform/Scrubber
            if (song != null) {
                // Only ScrubberType.WAVEFORM selects the waveform; every other type gets the
                // Slider below.
                if (scrubberType == ScrubberType.WAVEFORM) {
                    // Unlike the compact layout, the extended one puts elapsed and total times
                    // under both kinds of scrubber.
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The 20 dp rounded clip shapes the faint surfaceVariant backdrop behind
                        // the waveform.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(20.dp))
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant.copy(
                                        alpha = 0.25f
                                    )
                                ),
                            contentAlignment = Alignment.TopStart
                        )
                        {
                            // samples falls back to an empty list when no waveform has been
                            // computed yet.
                            val samples = data?.samples ?: emptyList()
                            // A Float divided by a Long gives a Float. The duration guard keeps a
                            // 0 ms duration from producing NaN or infinity: 45000 of 180000 gives
                            // 0.25.
                            val progress = if (duration > 0) position.toFloat() / duration else 0f

                            // The height is 80 dp times adjustedScaleFactor with a 40 dp floor, so
                            // 68 dp at 0.85 and 80 dp at 1.0. progress receives the view model's
                            // waveform generation progress, while playedFraction receives the
                            // playback position computed above.
                            WaveformScrubber(
                                samples = samples,
                                progress = waveformProgress,
                                onSeek = onSeek,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height((80.dp * adjustedScaleFactor).coerceAtLeast(40.dp)) // Minimum height
                                    .padding(8.dp),
                                unplayedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                                playedColor = MaterialTheme.colorScheme.onPrimary,
                                backgroundColor = Color.Transparent,
                                isLoading = isGeneratingWaveform,
                                playedFraction = progress
                            )
                        }

                        // Time display under waveform with scaling
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Time labels use bodyLarge scaled by adjustedScaleFactor at 80%
                            // alpha, one step up from the compact layout's bodySmall.
                            Text(
                                text = formatTime(position),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontSize = (MaterialTheme.typography.bodyLarge.fontSize.value * adjustedScaleFactor).sp
                                )
                            )

                            Text(
                                text = formatTime(duration),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontSize = (MaterialTheme.typography.bodyLarge.fontSize.value * adjustedScaleFactor).sp
                                )
                            )
                        }
                    }
                } else {
                    // Android scrubber with scaling
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The same guarded fraction as the waveform branch, which matches the
                        // Slider's default 0 to 1 range.
                        val progress = if (duration > 0) position.toFloat() / duration else 0f

                        // onSeek is passed straight through, so every thumb movement reaches
                        // PlayerSection's seek lambda and is converted to a position there.
                        Slider(
                            value = progress,
                            onValueChange = onSeek,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            colors = SliderDefaults.colors(
                                thumbColor = MaterialTheme.colorScheme.primary,
                                activeTrackColor = MaterialTheme.colorScheme.primary,
                                inactiveTrackColor = MaterialTheme.colorScheme.onSurface.copy(
                                    alpha = 0.24f
                                )
                            )
                        )

                        // The labels have 24 dp of side padding, 8 dp more than the Slider, which
                        // insets them from the ends of the track.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = formatTime(position),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontSize = (MaterialTheme.typography.bodyLarge.fontSize.value * adjustedScaleFactor).sp
                                )
                            )

                            Text(
                                text = formatTime(duration),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontSize = (MaterialTheme.typography.bodyLarge.fontSize.value * adjustedScaleFactor).sp
                                )
                            )
                        }
                    }
                }
            }
        }

        // Playback controls with scaling
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Previous button
            IconButton(
                onClick = onPrevious,
                modifier = Modifier
                    .size(56.dp * adjustedScaleFactor)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                        shape = CircleShape
                    )

                    .onFocusChanged { state ->
                        onFocusChange(state.isFocused)
                    }
            ) {
                // Side buttons are 56 dp times adjustedScaleFactor, with icons of 32 dp times
                // spacingFactor. At 0.85 on a phone that is 47.6 dp and 27.2 dp.
                Icon(
                    imageVector = Icons.Default.SkipPrevious,
                    contentDescription = StringManager.getString("previous_song"),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(32.dp * spacingFactor)
                )
            }

            // The 24 dp gaps on each side of the play area are fixed and do not scale with the
            // card.
            Spacer(modifier = Modifier.width(24.dp))

            // Play/Pause button (larger) with scaling
            Box(
                modifier = Modifier.size(100.dp * adjustedScaleFactor),
                contentAlignment = Alignment.Center
            ) {
                // Background glow when playing
                if (isPlaying) {
                    // The glow takes the full size of the surrounding Box, shrunk to 90% and then
                    // by artScale, so at factor 1 and artScale 1 it is 90dp and reaches 5dp
                    // past the 80dp button on each side. Playing uses glowAlpha as is; paused uses
                    // 30% of it with the secondary color, so glowAlpha 0.5 gives 0.5 when playing
                    // and 0.15 when paused.
                    Box(
                        modifier = Modifier
                            .size(100.dp * adjustedScaleFactor)
                            .scale(0.9f * artScale)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        MaterialTheme.colorScheme.primary.copy(alpha = glowAlpha),
                                        Color.Transparent
                                    )
                                )
                            )
                    )
                } else {
                    // Background glow when paused
                    Box(
                        modifier = Modifier
                            .size(100.dp * adjustedScaleFactor)
                            .scale(0.9f * artScale)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.3f * glowAlpha),
                                        Color.Transparent
                                    )
                                )
                            )
                    )
                }

                // The button is drawn last in the Box, so it covers the centre of the glow. It
                // holds the focus requester and pulses with artScale: 80 dp at factor 1.0, 68 dp
                // at 0.85.
                IconButton(
                    onClick = onPlayPause,
                    modifier = Modifier
                        .size(80.dp * adjustedScaleFactor)
                        .scale(artScale)
                        .background(
                            brush = Brush.radialGradient(
                                colors = if (isPlaying) {
                                    listOf(
                                        MaterialTheme.colorScheme.primary,
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                                    )
                                } else {
                                    listOf(
                                        MaterialTheme.colorScheme.secondary,
                                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.8f)
                                    )
                                }
                            ),
                            shape = CircleShape
                        )
                        .focusRequester(focusRequester)
                        .onFocusChanged { state ->
                            onFocusChange(state.isFocused)
                        }
                ) {
                    // The icon is 40 dp times spacingFactor, for example 38 dp at 0.95 on
                    // television.
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(40.dp * spacingFactor)
                    )
                }
            }

            // This gap mirrors the one before the play area, so play/pause stays centred between
            // the two side buttons.
            Spacer(modifier = Modifier.width(24.dp))

            // Next button
            IconButton(
                onClick = onNext,
                modifier = Modifier
                    .size(56.dp * adjustedScaleFactor)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                        shape = CircleShape
                    )
                    .onFocusChanged { state ->
                        onFocusChange(state.isFocused)
                    }
            ) {
                // Next mirrors Previous in size, colour and description source.
                Icon(
                    imageVector = Icons.Default.SkipNext,
                    contentDescription = StringManager.getString("next_song"),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(32.dp * spacingFactor)
                )
            }
        }
    }
}
