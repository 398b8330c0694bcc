package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Empty leading list item, an 80.dp gap above the first lyric line
internal val lyricsTopSpacer: @Composable LazyItemScope.(Int) -> Unit = {
	Spacer(Modifier.height(80.dp))
}

/**
 * Empty trailing list item so the last lyric lines can scroll up from the bottom edge; the same
 * 80.dp gap as the spacer above. The Int item index is ignored, so it can be used for any item
 * count.
 */
internal val lyricsBottomSpacer: @Composable LazyItemScope.(Int) -> Unit = {
	Spacer(Modifier.height(80.dp))
}
