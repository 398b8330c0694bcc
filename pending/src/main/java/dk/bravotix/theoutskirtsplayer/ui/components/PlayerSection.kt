package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.WaveformData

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
        currentSong: Song?,
        isCompactLayout: Boolean,
        currentPosition: Long,
        duration: Long,
        onPlayPause: () -> Unit,
        onPrevious: () -> Unit,
        onNext: () -> Unit,
        onSeek: (Long) -> Unit,
        isShuffleOn: Boolean,
        playbackSpeed: Float,
        isRepeatOn: Boolean,
        onShuffleToggle: (Boolean) -> Unit,
        isFavorite: Boolean,
        onFavoriteToggle: (Boolean) -> Unit,
        onRepeatToggle: () -> Unit,
        isSeekBarHidden: Boolean,
        isExtendedSeekBarHidden: Boolean,
        showVisualizer: Boolean,
        onVolumeChange: (Float) -> Unit,
        onVisualizerChange: (VisualizerType) -> Unit,
        onSpeedChange: (Float) -> Unit,
        orientation: Int,
        onVisualizerBarCountChange: (Int) -> Unit,
        effectiveScrubberType: ScrubberType,
        onScrubberChange: (ScrubberType) -> Unit,
        onScrubberFinished: () -> Unit,
        currentTitle: String,
        onTitleClick: () -> Unit,
        showLyrics: Boolean,
        onLyricsToggle: (Boolean) -> Unit,
        seekHintProgress: Float,
        isFirstPageScrolled: Boolean,
        focusRequester: FocusRequester,
        onRequestPlaylistFocus: () -> Unit,
        isExpandedMode: Boolean,
        isKeyboardVisible: Boolean,
        onMoreOptionsClick: () -> Unit,
        controlsVisible: Boolean,
        onDragStart: () -> Unit,
        onDragEnd: () -> Unit,
        onDrag: (delta: Float) -> Unit,
        animatedPosition: State<Float>,
        animatedBuffered: State<Float>,
        dotPulse: State<Float>
) {
    // Box children stack in declaration order: background, then the frosted surface, then the
    // player layout, then the drag handle. The handle comes last so it sits on top and gets
    // pointer input before the layout beneath it. Moving any block changes what covers what.
    Box(modifier = Modifier.fillMaxSize()) {
        // --- Background ---
        // Visualizer handles its own background, otherwise show cover art
        if (showVisualizer && !isLoading) {
            // When coverArt exists, render it blurred below the visualizer canvas
            // so the visualizer bars sit on top while the art colours bleed through.
            if (hasCoverArt && coverArtBytes != null) {
                // Under the visualizer the art is blurred at 4 dp, more than the 2 dp used when
                // the art alone is the background, so it reads as colour rather than detail behind
                // the bars.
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

            // Live samples take priority. When the live list is empty, the song's precomputed
            // waveform is used instead. If there is no waveform either, the visualizer receives
            // null.
            AudioVisualizer(
                    isPlaying = isPlaying,
                    rawSamples = if (visualizerSamples.isNotEmpty()) visualizerSamples else waveformData?.samples,
                    modifier = Modifier.fillMaxSize(),
                    type = visualizerType,
                    // The visualizer only draws its own background when no blurred art lies beneath it
                    showBackground = !hasCoverArt || coverArtBytes == null,
                    barCount = visualizerBarCount
            )
        } else {
            // Blurred cover art of the current song
            if (coverArtBytes != null && currentSong != null) {
                // Both the bytes and a current song are required here; hasCoverArt is not
                // consulted. Bytes left over with no song fall through to the logo.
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
            // This reduces to !showVisualizer || hasCoverArt || isLoading. It is drawn over the
            // cover art or logo, over the visualizer when cover art is flagged, and always while
            // loading. The fill runs 45% to 35% to 45% surface alpha from top to middle to bottom.
            // The border fades from 15% white at the top to transparent, then to 8% at the bottom.
            // The 24 dp shape applies only to the border, not to the fill.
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
        if (isCompactLayout) {
            // The compact and extended calls take the same arguments except the seek-bar flag.
            // Compact reads isSeekBarHidden, while extended reads isExtendedSeekBarHidden, so a
            // new parameter must be added to both. Reading animatedPosition.value and
            // animatedBuffered.value here subscribes this content to both animations, so it
            // recomposes on every animated change.
            CompactPlayerLayout(
                    song = currentSong,
                    coverArt = coverArtBytes,
                    isPlaying = isPlaying,
                    currentPosition = currentPosition,
                    duration = duration,
                    onPlayPause = onPlayPause,
                    onPrevious = onPrevious,
                    onNext = onNext,
                    onSeek = onSeek,
                    waveformData = waveformData,
                    isShuffleOn = isShuffleOn,
                    playbackSpeed = playbackSpeed,
                    sliderPosition = animatedPosition.value,
                    bufferedPosition = animatedBuffered.value,
                    isRepeatOn = isRepeatOn,
                    onShuffleToggle = onShuffleToggle,
                    isFavorite = isFavorite,
                    onFavoriteToggle = onFavoriteToggle,
                    onRepeatToggle = onRepeatToggle,
                    isSeekBarHidden = isSeekBarHidden,
                    showVisualizerAction = showVisualizer,
                    onVolumeChange = onVolumeChange,
                    visualizerType = visualizerType,
                    onSpeedChange = onSpeedChange,
                    visualizerSamples = visualizerSamples,
                    hasCoverArt = hasCoverArt,
                    onVisualizerClick = onVisualizerChange,
                    scrubberType = effectiveScrubberType,
                    onScrubberChange = onScrubberChange,
                    onScrubberFinished = onScrubberFinished,
                    isLoading = isLoading,
                    title = currentTitle,
                    onTitleClick = onTitleClick,
                    showLyrics = showLyrics,
                    onLyricsToggle = onLyricsToggle,
                    isExpanded = isExpandedMode,
                    isKeyboardVisible = isKeyboardVisible,
                    onVisualizerBarCountChange = onVisualizerBarCountChange,
                    animatedSeekHintProgress = seekHintProgress,
                    focusRequester = focusRequester,
                    onOpenQueue = onRequestPlaylistFocus,
                    isFirstPageScrolled = isFirstPageScrolled,
                    controlsVisible = controlsVisible,
                    orientation = orientation,
                    onMoreOptionsClick = onMoreOptionsClick,
            )
        } else {
            // Extended layout
            ExtendedPlayerLayout(
                    song = currentSong,
                    coverArt = coverArtBytes,
                    isPlaying = isPlaying,
                    currentPosition = currentPosition,
                    duration = duration,
                    onPlayPause = onPlayPause,
                    onPrevious = onPrevious,
                    onNext = onNext,
                    onSeek = onSeek,
                    waveformData = waveformData,
                    isShuffleOn = isShuffleOn,
                    playbackSpeed = playbackSpeed,
                    sliderPosition = animatedPosition.value,
                    bufferedPosition = animatedBuffered.value,
                    isRepeatOn = isRepeatOn,
                    onShuffleToggle = onShuffleToggle,
                    isFavorite = isFavorite,
                    onFavoriteToggle = onFavoriteToggle,
                    onRepeatToggle = onRepeatToggle,
                    isSeekBarHidden = isExtendedSeekBarHidden,
                    showVisualizerAction = showVisualizer,
                    onVolumeChange = onVolumeChange,
                    visualizerType = visualizerType,
                    onSpeedChange = onSpeedChange,
                    visualizerSamples = visualizerSamples,
                    hasCoverArt = hasCoverArt,
                    onVisualizerClick = onVisualizerChange,
                    scrubberType = effectiveScrubberType,
                    onScrubberChange = onScrubberChange,
                    onScrubberFinished = onScrubberFinished,
                    isLoading = isLoading,
                    title = currentTitle,
                    onTitleClick = onTitleClick,
                    showLyrics = showLyrics,
                    onLyricsToggle = onLyricsToggle,
                    isExpanded = isExpandedMode,
                    isKeyboardVisible = isKeyboardVisible,
                    onVisualizerBarCountChange = onVisualizerBarCountChange,
                    animatedSeekHintProgress = seekHintProgress,
                    focusRequester = focusRequester,
                    onOpenQueue = onRequestPlaylistFocus,
                    isFirstPageScrolled = isFirstPageScrolled,
                    controlsVisible = controlsVisible,
                    orientation = orientation,
                    onMoreOptionsClick = onMoreOptionsClick,
            )
        }

        // Drag handle at the bottom edge of the card
        if (!isSeekBarHidden && !isFirstPageScrolled) {
            // Visibility follows isSeekBarHidden even when the extended layout is shown. The
            // handle is also removed once the first page is scrolled. Its height is 20 dp, less 4
            // dp of bottom padding, leaving a 16 dp strip with the 3 dp dots centred in it.
            Box(
                    modifier =
                            Modifier.align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .height(20.dp)
                                    .padding(bottom = 4.dp)
                                    .pointerInput(Unit) {
                                        // The key is Unit, so the detector is set up once and
                                        // keeps the drag callbacks captured at that time; new
                                        // lambdas passed on later recompositions are not picked
                                        // up. The y delta is negated so that dragging up reports a
                                        // positive value: a 12 px upward move gives dragAmount.y =
                                        // -12 and onDrag(12). Consuming the change keeps an
                                        // enclosing scroll or gesture from also acting on the same
                                        // movement.
                                        detectDragGestures(
                                                onDragStart = { onDragStart() },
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
                // The row is 3 × 20 dp plus 2 × 4 dp, which is 68 dp wide.
                Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(3) {
                        // All three dots share one alpha, dotPulse × 0.8, so they pulse together:
                        // a pulse of 1.0 gives 0.8 alpha and 0.5 gives 0.4. A 1.5 dp corner radius
                        // is half the 3 dp height, which gives each dot fully rounded ends.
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
                        // Spacers follow only indices 0 and 1, so there is no trailing gap and the
                        // row stays centred.
                        if (it < 2) Spacer(modifier = Modifier.width(4.dp))
                    }
                }
            }
        }
    }
}
