/*
 * Composable text labels whose strings are looked up by key from StringManager each time they
 * compose.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The RowScope receiver matches the content slot that Material3 buttons take.
 */
internal val okButtonLabel: @Composable (RowScope.() -> Unit) = { Text(StringManager.getString("ok")) }

internal val songMissingDialogTitle: @Composable (() -> Unit) = { Text(StringManager.getString("song_missing_dialog_title")) }
