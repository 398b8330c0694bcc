package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dk.bravotix.theoutskirtsplayer.data.LyricData
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The song's lyrics as a list with the line at [currentPosition] highlighted and, with
 * [autoScroll], scrolled into view; "loading" or "no lyrics" when there are no lines.
 */
@Composable
fun LyricsDisplay(
    lyrics: LyricData?,
    currentPosition: Long,
    isLoading: Boolean,
    autoScroll: Boolean,
    modifier: Modifier = Modifier
) {
    val lines = lyrics?.lines.orEmpty()
    if (lines.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                StringManager.getString(if (isLoading) "loading_lyrics" else "no_lyrics_available"),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            )
        }
        return
    }
    // The line LyricData.getCurrentLyric picks: the first whose span holds the position
    val current = lines.indexOfFirst { currentPosition in it.startTime..it.endTime }
    val listState = rememberLazyListState()
    LaunchedEffect(current, autoScroll) {
        // Item 0 is the top spacer, so this keeps the line before the current one at the top
        if (autoScroll && current >= 0) listState.animateScrollToItem(current)
    }
    LazyColumn(modifier, listState, horizontalAlignment = Alignment.CenterHorizontally) {
        item { lyricsTopSpacer(0) }
        itemsIndexed(lines) { i, line ->
            Text(
                line.text,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                color = if (i == current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontWeight = if (i == current) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                style = if (i == current) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge
            )
        }
        item { lyricsBottomSpacer(0) }
    }
}
