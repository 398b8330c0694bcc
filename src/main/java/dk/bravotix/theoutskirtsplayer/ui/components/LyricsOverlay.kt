/*
 * Frames LyricsDisplay in a rounded, nearly opaque panel with a header row. It keeps no state of
 * its own. The auto-scroll flag comes in as autoScroll, and the chip only reports the wanted value
 * through onAutoScrollChange, so the caller must store that value for the chip and the scrolling
 * to change.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The lyrics over the player card: a header with the "follow automatically" switch for the
 * auto-scroll and the close button, then [LyricsDisplay].
 */
@Composable
fun LyricsOverlay(
    lyrics: LyricData?,
    currentPosition: Long,
    isLoading: Boolean,
    autoScroll: Boolean,
    onAutoScrollChange: (Boolean) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The positional arguments are modifier, shape and colour. Alpha 0.95 lets a trace of what
    // lies beneath show through.
    Surface(modifier, RoundedCornerShape(24.dp), MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)) {
        Column {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(StringManager.getString("lyrics"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // Tapping sends the negated flag, so with autoScroll true the callback gets false.
                FilterChip(autoScroll, { onAutoScrollChange(!autoScroll) }, { Text(StringManager.getString("follow_automatically")) })
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.padding(start = 8.dp).size(36.dp).background(MaterialTheme.colorScheme.errorContainer, CircleShape),
                    content = closeLyricsIcon
                )
            }
            // Receives the same autoScroll value, so switching the chip off stops the scrolling
            // while the current line stays highlighted.
            LyricsDisplay(lyrics, currentPosition, isLoading, autoScroll, Modifier.fillMaxSize())
        }
    }
}
