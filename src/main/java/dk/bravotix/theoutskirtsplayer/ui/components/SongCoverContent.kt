/*
 * Fills a cover slot with either the loaded cover-art bytes or a placeholder box whose background
 * and icon show whether the song is missing. It reads the shared cover-art state, so a later write
 * to that state, such as the one made by the loader, switches the slot from placeholder to image.
 * The parent sets the size, and only the placeholder icon size depends on the TV flag.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import dk.bravotix.theoutskirtsplayer.Song

@Composable
internal fun ColumnScope.SongCoverContent(
    context: Context,
    song: Song,
    coverArt: MutableState<ByteArray?>,
    isTV: Boolean
) {
    // Any non-null byte array counts as loaded: Coil decodes it, crossfades it in and crops it to
    // fill the slot.
    if (coverArt.value != null) {
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(coverArt.value)
                .crossfade(true)
                .build(),
            contentDescription = "Cover art for ${song.name}",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (song.missing) {
                        // Missing songs get a flat, faint gray instead of the theme gradient.
                        Modifier.background(Color.Gray.copy(alpha = 0.3f))
                    } else {
                        Modifier.background(
                            Brush.radialGradient(
                                colors = listOf(
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                                    MaterialTheme.colorScheme.secondary.copy(alpha = 0.4f)
                                )
                            )
                        )
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, so it has no content description. A missing song shows the
            // MusicOff icon in gray, and any other song shows a note in on-primary at 80% opacity.
            // The icon is 20 dp on TV and 28 dp elsewhere.
            Icon(
                imageVector = if (song.missing) Icons.Default.MusicOff else Icons.Default.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(if (isTV) 20.dp else 28.dp),
                tint = if (song.missing) Color.Gray else MaterialTheme.colorScheme.onPrimary.copy(
                    alpha = 0.8f
                )
            )
        }
    }
}
