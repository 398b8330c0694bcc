package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Shared composable lambdas used by the comment dialog.
 */
object `ComposableSingletons$CommentDialogKt` {

    // Label of the comment input field
    internal val `lambda$_1684823028`: @Composable () -> Unit = {
        Text(StringManager.getString("your_comment"))
    }

    // Placeholder of the comment input field
    internal val `lambda$867920427`: @Composable () -> Unit = {
        Text(StringManager.getString("comment_placeholder"))
    }

    /**
     * Label of the cancel button. The RowScope receiver matches a Material 3 button's content
     * slot.
     */
    internal val `lambda$964320639`: @Composable RowScope.() -> Unit = {
        Text(StringManager.getString("cancel"))
    }

    /**
     * Label of the submit button, with the same button-slot receiver as the cancel label.
     */
    internal val `lambda$_355448323`: @Composable RowScope.() -> Unit = {
        Text(StringManager.getString("submit_comment"))
    }
}
