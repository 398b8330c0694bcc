package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.WaveformData
import dk.bravotix.theoutskirtsplayer.utils.StringManager

// Small helpers for the play/pause icon, the state readers and the wrappers
// that re-run the player layouts with the same arguments.

// ---------------------------------------------------------------
// Play/pause
// ---------------------------------------------------------------

@Composable
private fun playPauseIcon(isPlaying: Boolean, flag: Boolean, scale: Float) {
    // Each choice follows isPlaying. The Pause glyph, the "pause" description and the onPrimary
    // tint show while playing, and PlayArrow, "play" and onSecondary show otherwise. The size
    // scales from a 40dp base, so scale 1.5f gives 60dp.
    Icon(
        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        if (isPlaying) StringManager.getString("pause") else StringManager.getString("play"),
        Modifier.size(40.dp * scale),
        tint = if (isPlaying) MaterialTheme.colorScheme.onPrimary
        else MaterialTheme.colorScheme.onSecondary
    )
}

/**
 * The callback gets the requested state, not the current one. For example, while playing
 * (isPlaying = true) it receives false.
 */
private fun playPauseToggle(onToggle: (Boolean) -> Unit, isPlaying: Boolean) {
    onToggle(!isPlaying)
}

// ---------------------------------------------------------------
// State readers
// ---------------------------------------------------------------

private fun floatFromState(state: State<Float>): Float = state.value

/**
 * This does the same read as floatFromState. The value is taken at the moment of the call, so a
 * stored result does not follow later changes to the state.
 */
private fun floatFromState2(state: State<Float>): Float = state.value

/**
 * This matches floatFromState and floatFromState2, and the same rule about reading the value at
 * call time applies.
 */
private fun floatFromState3(state: State<Float>): Float = state.value

// ---------------------------------------------------------------
// Layout variants
// ---------------------------------------------------------------

@Composable
private fun updateCompactPlayerLayout(
    song: Song,
    artwork: ByteArray?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Float) -> Unit,
    waveform: WaveformData,
    isShuffled: Boolean,
    volume: Float,
    progress: Float,
    alpha: Float,
    isFavorite: Boolean,
    onFavorite: (Boolean) -> Unit,
    isRepeating: Boolean,
    onRepeat: (Boolean) -> Unit,
    onShuffle: () -> Unit,
    showVisualizer: Boolean,
    showLyrics: Boolean,
    onLyricsChange: (Boolean) -> Unit,
    visualizerType: VisualizerType,
    onVisualizerTypeChange: (VisualizerType) -> Unit,
    queue: List<Song>,
    showQueue: Boolean,
    onQueueSelect: (Int) -> Unit,
    scrubberType: ScrubberType,
    onScrubberTypeChange: (ScrubberType) -> Unit,
    onOpenMenu: () -> Unit,
    isExpanded: Boolean,
    title: String,
    onTitleClick: () -> Unit,
    showSettings: Boolean,
    onSettingChange: (Boolean) -> Unit,
    isSeeking: Boolean,
    isCompact: Boolean,
    onCompactChange: (Boolean) -> Unit,
    dimension: Float,
    focusRequester: FocusRequester,
    onFocus: () -> Unit,
    isLocked: Boolean,
    showSubtitle: Boolean,
    index: Int,
    onDismiss: () -> Unit,
) {
    // Every argument is passed by position, so the order here has to match CompactPlayerLayout's
    // parameter order exactly. Many neighbouring parameters share a type, such as isShuffled,
    // isFavorite and isRepeating (all Boolean) or onFavorite, onRepeat and onLyricsChange (all
    // (Boolean) -> Unit). If two of them are swapped, the code still compiles and the values are
    // quietly crossed.
    CompactPlayerLayout(
        song, artwork, isPlaying, positionMs, durationMs, onPlayPause, onPrevious, onNext,
        onSeek, waveform, isShuffled, volume, progress, alpha, isFavorite, onFavorite,
        isRepeating, onRepeat, onShuffle, showVisualizer, showLyrics, onLyricsChange,
        visualizerType, onVisualizerTypeChange, queue, showQueue, onQueueSelect,
        scrubberType, onScrubberTypeChange, onOpenMenu, isExpanded, title, onTitleClick,
        showSettings, onSettingChange, isSeeking, isCompact, onCompactChange, dimension,
        focusRequester, onFocus, isLocked, showSubtitle, index, onDismiss
    )
}

/**
 * This takes the same parameters in the same order as updateCompactPlayerLayout, so one argument
 * list can drive either layout.
 */
@Composable
private fun updateExtendedPlayerLayout(
    song: Song,
    artwork: ByteArray?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Float) -> Unit,
    waveform: WaveformData,
    isShuffled: Boolean,
    volume: Float,
    progress: Float,
    alpha: Float,
    isFavorite: Boolean,
    onFavorite: (Boolean) -> Unit,
    isRepeating: Boolean,
    onRepeat: (Boolean) -> Unit,
    onShuffle: () -> Unit,
    showVisualizer: Boolean,
    showLyrics: Boolean,
    onLyricsChange: (Boolean) -> Unit,
    visualizerType: VisualizerType,
    onVisualizerTypeChange: (VisualizerType) -> Unit,
    queue: List<Song>,
    showQueue: Boolean,
    onQueueSelect: (Int) -> Unit,
    scrubberType: ScrubberType,
    onScrubberTypeChange: (ScrubberType) -> Unit,
    onOpenMenu: () -> Unit,
    isExpanded: Boolean,
    title: String,
    onTitleClick: () -> Unit,
    showSettings: Boolean,
    onSettingChange: (Boolean) -> Unit,
    isSeeking: Boolean,
    isCompact: Boolean,
    onCompactChange: (Boolean) -> Unit,
    dimension: Float,
    focusRequester: FocusRequester,
    onFocus: () -> Unit,
    isLocked: Boolean,
    showSubtitle: Boolean,
    index: Int,
    onDismiss: () -> Unit,
) {
    // The same positional forwarding as the compact wrapper, with the same order rule and the same
    // risk of crossing same-typed arguments.
    ExtendedPlayerLayout(
        song, artwork, isPlaying, positionMs, durationMs, onPlayPause, onPrevious, onNext,
        onSeek, waveform, isShuffled, volume, progress, alpha, isFavorite, onFavorite,
        isRepeating, onRepeat, onShuffle, showVisualizer, showLyrics, onLyricsChange,
        visualizerType, onVisualizerTypeChange, queue, showQueue, onQueueSelect,
        scrubberType, onScrubberTypeChange, onOpenMenu, isExpanded, title, onTitleClick,
        showSettings, onSettingChange, isSeeking, isCompact, onCompactChange, dimension,
        focusRequester, onFocus, isLocked, showSubtitle, index, onDismiss
    )
}

// ---------------------------------------------------------------
// Main PlayerSection
// ---------------------------------------------------------------

@Composable
private fun updatePlayerSection(
    song: Song,
    artwork: ByteArray?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    isShuffled: Boolean,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Float) -> Unit,
    volume: Float,
    isFavorite: Boolean,
    onFavorite: () -> Unit,
    onRepeat: () -> Unit,
    onShuffle: (Boolean) -> Unit,
    waveform: WaveformData,
    isRepeating: Boolean,
    progress: Float,
    showVisualizer: Boolean,
    onVisualizerChange: (Boolean) -> Unit,
    showLyrics: Boolean,
    onLyricsChange: (Boolean) -> Unit,
    onQueue: () -> Unit,
    showQueue: Boolean,
    onQueueSelect: (Int) -> Unit,
    visualizerType: VisualizerType,
    onVisualizerTypeChange: (VisualizerType) -> Unit,
    queue: List<Song>,
    isExpanded: Boolean,
    onExpandToggle: (Boolean) -> Unit,
    scrubberType: ScrubberType,
    onScrubberTypeChange: (ScrubberType) -> Unit,
    index: Int,
    onIndexChange: () -> Unit,
    showSettings: Boolean,
    title: String,
    onTitleClick: () -> Unit,
    isSeeking: Boolean,
    onSeekEnd: (Boolean) -> Unit,
    isCompact: Boolean,
    isLocked: Boolean,
    onCompactChange: (Boolean) -> Unit,
    focusRequester: FocusRequester,
    onFocus: () -> Unit,
    showSubtitle: Boolean,
    isLoading: Boolean,
    page: Int,
    onDismiss: () -> Unit,
) {
    // This parameter order is not the same as the layout wrappers'. Here isShuffled comes right
    // after durationMs, onFavorite and onRepeat take no argument, and onShuffle takes a Boolean.
    // An argument list copied from the layout wrappers would not line up with PlayerSection.
    PlayerSection(
        song, artwork, isPlaying, positionMs, durationMs, isShuffled, onPlayPause, onPrevious,
        onNext, onSeek, volume, isFavorite, onFavorite, onRepeat, onShuffle, waveform,
        isRepeating, progress, showVisualizer, onVisualizerChange, showLyrics,
        onLyricsChange, onQueue, showQueue, onQueueSelect, visualizerType,
        onVisualizerTypeChange, queue, isExpanded, onExpandToggle, scrubberType,
        onScrubberTypeChange, index, onIndexChange, showSettings, title, onTitleClick,
        isSeeking, onSeekEnd, isCompact, isLocked, onCompactChange, focusRequester, onFocus,
        showSubtitle, isLoading, page, onDismiss
    )
}
