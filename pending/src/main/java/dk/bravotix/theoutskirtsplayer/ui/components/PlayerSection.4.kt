package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.WaveformData
import dk.bravotix.theoutskirtsplayer.WaveformScrubber
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.formatTime
import dk.bravotix.theoutskirtsplayer.utils.isTelevision

// Expanded player screen: title, control buttons, waveform or slider scrubber with
// playback times, and the previous / play-pause / next controls.
@Composable
private fun ExtendedPlayerLayout(
    song: Song?,
    bs: ByteArray,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Float) -> Unit,
    data: WaveformData?,
    isScrubbing: Boolean,
    amplitude: Float,
    scale: Float,
    glowAlpha: Float,
    isEnabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    isVisible: Boolean,
    onVisibilityChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    isCollapsed: Boolean,
    showDetails: Boolean = false,
    onDetailsToggle: (Boolean) -> Unit = {},
    visualizerType: VisualizerType = VisualizerType.SPECTRUM_BARS,
    onVisualizerTypeChange: (VisualizerType) -> Unit = {},
    spectrum: List<Float> = emptyList(),
    showSpectrum         : Boolean = true,
    onSpectrumToggle     : (Boolean) -> Unit = {},
    scrubberType: ScrubberType = ScrubberType.WAVEFORM,
    onScrubberTypeChange: (ScrubberType) -> Unit = {},
    onSettings: () -> Unit = {},
    isCasting: Boolean = false,
    lyrics: String? = null,
    onCast: () -> Unit = {},
    showLyrics: Boolean = false,
    onLyricsToggle: (Boolean) -> Unit = {},
    showRemote: Boolean = false,
    showSeekBar: Boolean = false,
    onFocusChange: (Boolean) -> Unit = {},
    scaleFactor: Float,
    focusRequester: FocusRequester,
    onDismiss: () -> Unit = {},
    isExpanded: Boolean = false,
    hasNotificationError: Boolean = false,
    notificationCount: Int = 0,
    onNotifications: () -> Unit = {},
) {
    // This one check decides both whether the lyrics button exists and which icon scaling is used
    // below.
    val context = LocalContext.current
    val isTelevision = context.isTelevision()

    // Enhanced scale factor with better granularity for very small sizes
    val adjustedScaleFactor = when {
        // Branches are tested from the largest threshold down and the first match wins, so they
        // must stay in descending order; for example 0.5 matches the second branch and a 48dp
        // button becomes 40.8dp.
        scaleFactor >= 0.6f -> 1.0f  // Large size - normal scaling
        scaleFactor >= 0.45f -> 0.85f // Medium size - slightly smaller
        scaleFactor >= 0.3f -> 0.7f   // Small size - much smaller
        else -> 0.6f                  // Very small size - compact
    }

    // Icon scale factor; television uses its own, larger steps
    val spacingFactor = if (isTelevision) {
        // On television the icon factor shrinks less than the button factor, so icons fill more of
        // each button. At scaleFactor 0.35 a button is 48 × 0.7 = 33.6dp while its icon is 24 ×
        // 0.85 = 20.4dp, against 24 × 0.7 = 16.8dp on a phone.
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

    // SpaceBetween pins the title row to the top and the playback controls to the bottom, leaving
    // the scrubber between them.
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
            // weight(1f) gives the title whatever width the button row leaves, so long names are
            // ellipsized instead of pushing the buttons off screen. Only an exact lowercase ".mp3"
            // suffix is removed, and a null song shows the localized placeholder. Factors 0.7 and
            // 0.6 limit the title to one line; 0.85 and 1.0 allow two.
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
                if (isTelevision && (showRemote || showSeekBar)) {
                    // Appears only on television while the remote or seek bar is shown. Each click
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
                        // While the seek bar is shown a spinner replaces the note icon, but the
                        // button stays clickable and still toggles lyrics.
                        if (showSeekBar) {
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

                // The bell sits in a Box so the badge can be aligned to its top-end corner,
                // overlapping the button.
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    // Like every button here, this reports focus to the same onFocusChange, so the
                    // callback learns only whether something gained or lost focus, not which
                    // control it was.
                    IconButton(
                        onClick = onNotifications,
                        modifier = Modifier
                            .size(48.dp * adjustedScaleFactor)
                            .background(
                                color = if (hasNotificationError)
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
                            tint = if (hasNotificationError)
                                MaterialTheme.colorScheme.onError
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(24.dp * spacingFactor)
                        )
                    }

                    // Badge with error count
                    if (hasNotificationError && notificationCount > 0) {
                        // Drawn only when the error flag is set and the count is positive, so a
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
                            // The badge is a fixed 16dp circle that does not follow the scale
                            // factor, so counts above 99 collapse to "99+"; 99 still shows as
                            // "99".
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
                // With no song neither scrubber nor time labels are drawn, while the playback
                // buttons below stay clickable.
                if (scrubberType == ScrubberType.WAVEFORM) {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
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
                            // Without waveform data the scrubber gets an empty sample list instead
                            // of null.
                            val samples = data?.samples ?: emptyList()
                            // When duration is zero or negative the fraction is forced to 0, so no
                            // division by zero reaches the scrubber; for example position 30 with
                            // duration 120 gives 0.25.
                            val progress = if (duration > 0) position.toFloat() / duration else 0f

                            // With the smallest factor, 0.6, the height is 48dp, so the 40dp floor
                            // applies only if a smaller factor is ever added.
                            WaveformScrubber(
                                samples = samples,
                                progress = progress,
                                onSeek = onSeek,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height((80.dp * adjustedScaleFactor).coerceAtLeast(40.dp)) // Minimum height
                                    .padding(8.dp),
                                activeColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                                inactiveColor = MaterialTheme.colorScheme.onPrimary,
                                backgroundColor = Color.Transparent,
                                isScrubbing = isScrubbing,
                                amplitude = amplitude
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
                            // Time labels follow the title factor, so at 0.6 they are drawn at 60%
                            // of the theme's bodyLarge size.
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
                        // Same fraction as the waveform branch. The Slider's default range is 0 to
                        // 1, so onSeek receives a fraction of the track rather than a position,
                        // and it is called on every drag step.
                        val progress = if (duration > 0) position.toFloat() / duration else 0f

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
                Icon(
                    imageVector = Icons.Default.SkipPrevious,
                    contentDescription = StringManager.getString("previous_song"),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(32.dp * spacingFactor)
                )
            }

            // The spacers around play/pause stay at 24dp and do not follow the scale factor.
            Spacer(modifier = Modifier.width(24.dp))

            // Play/Pause button (larger) with scaling
            Box(
                modifier = Modifier.size(100.dp * adjustedScaleFactor),
                contentAlignment = Alignment.Center
            ) {
                // Background glow when playing
                if (isPlaying) {
                    // The glow takes the full size of the surrounding Box, shrunk to 90% and then
                    // by the pulse scale, so at factor 1 and scale 1 it is 90dp and reaches 5dp
                    // past the 80dp button on each side. Playing uses glowAlpha as is; paused uses
                    // 30% of it with the secondary color, so glowAlpha 0.5 gives 0.5 when playing
                    // and 0.15 when paused.
                    Box(
                        modifier = Modifier
                            .size(100.dp * adjustedScaleFactor)
                            .scale(0.9f * scale)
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
                            .scale(0.9f * scale)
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

                // The scale modifier comes before background, so the gradient circle pulses
                // together with the icon, while layout still reserves the unscaled 80dp. The
                // focusRequester is attached only here, so a caller requesting focus always lands
                // on play/pause.
                IconButton(
                    onClick = onPlayPause,
                    modifier = Modifier
                        .size(80.dp * adjustedScaleFactor)
                        .scale(scale)
                        .background(
                            brush = Brush.radialGradient(
                                colors = if (isPlaying) {
                                    // While playing the button is a primary gradient fading to 80%
                                    // alpha at the edge; paused uses the secondary color the same
                                    // way.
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
                    // The icon shows the action a click will take: Pause while playing, PlayArrow
                    // otherwise.
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(40.dp * spacingFactor)
                    )
                }
            }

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
