package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Empty trailing list item so the last lyric lines can scroll up from the bottom edge
internal val firstLyricsBottomSpacer: @Composable LazyItemScope.(Int) -> Unit = {
	Spacer(Modifier.height(80.dp))
}

/**
 * Same 80.dp trailing gap as the spacer above. The Int item index is ignored, so it can be used
 * for any item count.
 */
internal val secondLyricsBottomSpacer: @Composable LazyItemScope.(Int) -> Unit = {
	Spacer(Modifier.height(80.dp))
}
