/*
 * Provides composable lambdas for the previous, next and stop player icons. Their descriptions are
 * fixed literal strings rather than StringManager lookups. No tint is given, so each icon takes
 * the surrounding content color.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val skipPreviousIcon: @Composable () -> Unit = {
	Icon(Icons.Default.SkipPrevious, "Forrige", Modifier.size(32.dp))
}

/**
 * This uses the same 32.dp size as the previous icon.
 */
internal val skipNextIcon: @Composable () -> Unit = {
	Icon(Icons.Default.SkipNext, "Næste", Modifier.size(32.dp))
}

/**
 * Stop is drawn at 28.dp, slightly smaller than the 32.dp skip icons.
 */
internal val stopIcon: @Composable () -> Unit = {
	Icon(Icons.Default.Stop, "Stop", Modifier.size(28.dp))
}
