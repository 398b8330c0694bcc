/*
 * Keeps the rating dialog's cancel and submit button labels as RowScope composable lambdas, so
 * they can fill a button's content slot directly.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dk.bravotix.theoutskirtsplayer.utils.StringManager

internal val ratingDialogCancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // The text is looked up by key through StringManager on each composition.
    Text(text = StringManager.getString("cancel"))
}

internal val ratingDialogSubmitButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = StringManager.getString("submit_rating"))
}
