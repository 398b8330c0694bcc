/*
 * Supplies a composable retry label whose text is looked up through StringManager.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The RowScope receiver lets it fill a Material3 button's content slot.
 */
internal val tryAgainButtonLabel: @Composable (RowScope.() -> Unit) = { 
    Text(StringManager.getString("try_again")) 
}
