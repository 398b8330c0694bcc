package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.WaveformData
import dk.bravotix.theoutskirtsplayer.WaveformScrubber
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.formatTime

// Part of the PlayerSection file: the compact player layout, which arranges the track title,
// the time readout, the header buttons, the waveform or slider, and the transport controls.
// The helpers below are declared in other parts of this file:
// private fun invokeLyricsToggle(onToggle: (Boolean) -> Unit, enabled: Boolean): Unit
// @Composable private fun previousContent(compact: Boolean, scale: Float)
// @Composable private fun playPauseContent(isPlaying: Boolean, compact: Boolean, scale: Float)
// @Composable private fun nextContent(compact: Boolean, scale: Float)
@Composable
private fun CompactPlayerLayout(
    song: Song?,
    albumArt: ByteArray,
    isPlaying: Boolean,
    position: Long,
    duration: Long,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Float) -> Unit,
    data: WaveformData?,
    scrubEnabled: Boolean,
    overlayAlpha: Float,
    artScale: Float,
    glowAlpha: Float,
    shuffleEnabled: Boolean,
    onShuffleChange: (Boolean) -> Unit,
    repeatEnabled: Boolean,
    onRepeatChange: (Boolean) -> Unit,
    onQueueClick: () -> Unit,
    compact: Boolean,
    pinned: Boolean = false,
    onVisualizerToggle: (Boolean) -> Unit = {},
    visualizerType: VisualizerType = VisualizerType.SPECTRUM_BARS,
    onVisualizerTypeChange: (VisualizerType) -> Unit = {},
    visBars: List<Float> = emptyList(),
    visualizerVisible: Boolean = true,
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

    // Size tiers are checked from the top down, so the first match wins. For example, sizeFactor
    // 0.5 gives 0.85, which makes a 48dp button 40.8dp. Anything below 0.30, including zero or
    // negative values, falls to 0.60.
    val scale = when {
        sizeFactor >= 0.60f -> 1.0f
        sizeFactor >= 0.45f -> 0.85f
        sizeFactor >= 0.30f -> 0.70f
        else -> 0.60f
    } // Extremely small
    // In compact mode the icons inside the buttons shrink less than the buttons themselves. For
    // example, sizeFactor 0.35 gives scale 0.70, so a button is 33.6dp, but compactControlScale
    // 0.85 gives a 20.4dp icon. Outside compact mode both values are the same.
    val compactControlScale = if (compact) {
        when {
            sizeFactor >= 0.60f -> 1.0f
            sizeFactor >= 0.45f -> 0.95f
            sizeFactor >= 0.30f -> 0.85f
            else -> 0.75f // Very small
        }
    } else {
        scale
    }

    // SpaceBetween pins the header row to the top and the seek and transport block to the bottom,
    // with any free height left between them.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
      verticalArrangement = Arrangement.SpaceBetween,
    ) {
          Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
          ) {
            // Left side: Song title
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
              // Only a trailing, exact-case ".mp3" is stripped, and other extensions are shown as
              // they are. The font size is scaled from its base, so compact 18sp at scale 0.70
              // gives 12.6sp. Below scale 0.8, meaning sizeFactor under 0.45, the title is held to
              // one line.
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
              // The time readout is omitted entirely when no song is selected, not shown as zeros.
              if (song != null) {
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
                // The lyrics button exists only in compact mode and only while lyrics are present
                // or loading. The helper is passed the current lyricsShown value rather than its
                // negation.
                IconButton(
                  onClick = { invokeLyricsToggle(onLyricsToggle, lyricsShown) },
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
                  // While lyrics are loading, the spinner replaces the icon even if hasLyrics is
                  // already true.
                  if (isLoadingLyrics) {
                    // Show loading indicator instead of the lyrics icon
                    CircularProgressIndicator(
                      modifier = Modifier.size(24.dp * compactControlScale),
                      color = MaterialTheme.colorScheme.onTertiary,
                      strokeWidth = 2.dp
                    )
                  } else {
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
                  // The badge needs both an unread flag and a positive count, so hasUnread with a
                  // count of 0 tints the button but shows no number. Counts over 99 show "99+",
                  // which keeps the text to three characters inside the fixed 16dp circle. The
                  // circle does not follow scale.
                  Box(
                    modifier =
                      Modifier.align(Alignment.TopEnd)
                        .size(16.dp)
                        .background(MaterialTheme.colorScheme.error, CircleShape),
                    contentAlignment = Alignment.Center
                  ) {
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
          if (song != null) {
            // No seek control is drawn without a song, but the transport row below is always
            // shown.
            if (scrubberType == ScrubberType.WAVEFORM) {
              Box(
                modifier =
                  Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f))
              ) {
                // Arguments go in by position, so their order must follow WaveformScrubber's
                // parameter list. The progress fraction is guarded against a zero duration, since
                // 0f / 0f would give NaN. For example, position 30000 and duration 120000 give
                // 0.25. A null data falls back to an empty sample list.
                WaveformScrubber(
                  data?.samples ?: emptyList(),
                  if (duration > 0) position.toFloat() / duration.toFloat() else 0f,
                  onSeek,
                  Modifier.fillMaxWidth()
                    .height((60.dp * scale).coerceAtLeast(30.dp))
                    .padding(4.dp),
                  MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                  MaterialTheme.colorScheme.onPrimary,
                  Color.Transparent,
                  scrubEnabled,
                  overlayAlpha,
                )
              }
            } else {
              // Any scrubber type other than WAVEFORM lands here. The Slider keeps its default
              // 0..1 range, so onSeek receives the same fraction as the waveform path and is
              // called on every drag change.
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
              // Button containers follow scale while their content follows compactControlScale,
              // matching the header icons.
              previousContent(compact = compact, scale = compactControlScale)
            }

            // Play/Pause button with larger size and a glow behind it
            Box(
              modifier = Modifier.size(90.dp * scale),
              contentAlignment = Alignment.Center
            ) {
              // The glow is declared first so it draws behind the button in this Box. It scales by
              // 0.9 * artScale over 90dp, so at artScale 1 it spans 81dp around the 72dp button.
              // When paused it uses secondary at 30% of glowAlpha, so it stays fainter than the
              // playing glow.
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

              // Size is applied before scale, and scale only transforms drawing, so the artScale
              // pulse never changes layout or moves the neighbouring buttons. The background comes
              // after scale and is scaled with the button. This is the only control given
              // focusRequester, so requesting focus lands on play/pause.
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
                // Content scale here is compactControlScale, even though the surrounding button
                // sizes use scale and artScale.
                playPauseContent(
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
              // Mirrors the previous button so the row stays symmetric under SpaceEvenly.
              nextContent(compact = compact, scale = compactControlScale)
            }
          }
        }
    }
}
