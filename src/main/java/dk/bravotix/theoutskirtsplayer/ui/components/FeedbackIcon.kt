/*
 * Draws a fixed review glyph whose only changing parts are its size, chosen by the TV flag, and
 * its tint, chosen by the song's missing flag. It keeps no state of its own and fills a composable
 * slot lambda.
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

/**
 * Composable function that displays the icon for giving feedback on a song.
 *
 * The icon is grayed out for missing songs.
 */
internal class FeedbackIcon (
    private val song: Song,
    private val isTV: Boolean,
) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A missing song gets plain gray, which does not follow the theme. Any other song gets
        // onSurface at 60% alpha. Size is 16.dp on TV and 24.dp elsewhere.
        Icon(
            imageVector = Icons.Default.RateReview,
            contentDescription = StringManager.getString("song_feedback"),
            modifier = Modifier.size(if (isTV) 16.dp else 24.dp),
            tint = if (song.missing) Color.Gray else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
