/*
 * Holds a composable lambda that draws a 20.dp close icon tinted with the theme's onErrorContainer
 * color, so it reads against an error-container background.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The accessible description is looked up with the key "close" each time this composes. At 20.dp
 * the icon is smaller than the usual 24.dp Material icon.
 */
internal val closeLyricsIcon: @Composable () -> Unit = {
	Icon(Icons.Default.Close, StringManager.getString("close"), Modifier.size(20.dp), MaterialTheme.colorScheme.onErrorContainer)
}
