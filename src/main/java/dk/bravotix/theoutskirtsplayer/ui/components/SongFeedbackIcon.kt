/*
 * Draws the feedback icon for one song, sized 16 dp on TV and 24 dp elsewhere. Its tint shows
 * whether the song is flagged missing.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal class SongFeedbackIcon(private val song: Song, private val isTV: Boolean) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.RateReview,
            contentDescription = StringManager.getString("song_feedback"),
            modifier = Modifier.size(if (isTV) 16.dp else 24.dp),
            tint = if (song.missing) {
                Color.Gray
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            }
        )
    }
}
