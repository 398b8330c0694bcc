package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Shared composable lambdas used by the build selection dialog.
 */
object `ComposableSingletons$BuildSelectionDialogKt` {

    // Close icon of the dialog header
    internal val `lambda$356061240`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = StringManager.getString("close")
        )
    }

    // Header of the development builds section
    internal val `lambda$1680870823`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = StringManager.getString("builds_development"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }

    /**
     * Label of the dialog's cancel button. The RowScope receiver matches the content slot of
     * Material 3 buttons, so this lambda only fits where such a slot is expected. The string
     * lookup sits inside the lambda body, so it runs each time the label is composed rather than
     * once when this object is first used.
     */
    internal val `lambda$_2037097020`: @Composable RowScope.() -> Unit = {
        Text(StringManager.getString("cancel"))
    }

    // Badge for the currently installed build
    internal val `lambda$1111556696`: @Composable () -> Unit = {
        Text(
            text = StringManager.getString("current"),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimary
        )
    }

    // Badge for the latest build
    internal val `lambda$_1933162929`: @Composable () -> Unit = {
        Text(
            text = StringManager.getString("latest"),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSecondary
        )
    }

    // Badge for an old build
    internal val `lambda$2130541648`: @Composable () -> Unit = {
        Text(
            text = StringManager.getString("old"),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onTertiary
        )
    }

    // Badge for a development build
    internal val `lambda$1899278929`: @Composable () -> Unit = {
        Text(
            text = StringManager.getString("development"),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSecondary
        )
    }
}
