/*
 * Defines reusable composable lambdas for notification dialog actions. The three RowScope lambdas
 * each place a 16.dp icon, a 4.dp gap and a text label in a row, which fits the content slot of a
 * Material button. The two plain lambdas each draw a single tinted icon. All user-facing text
 * comes from StringManager by key.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The icon's description is null because the Text label next to it already names the action for
 * accessibility services.
 */
internal val markAllReadButtonContent: @Composable RowScope.() -> Unit = {
	Icon(Icons.Default.DoneAll, null, Modifier.size(16.dp))
	Spacer(Modifier.width(4.dp))
	Text(StringManager.getString("mark_all_read"))
}

/**
 * The onPrimary tint suits a primary-colored surface. This icon has no label beside it, so it
 * carries its own description.
 */
internal val closeDialogIcon: @Composable () -> Unit = {
	Icon(Icons.Default.Close, StringManager.getString("close"), tint = MaterialTheme.colorScheme.onPrimary)
}

/**
 * The AutoMirrored reply icon flips in right-to-left layouts so the arrow follows the reading
 * direction.
 */
internal val replyButtonContent: @Composable RowScope.() -> Unit = {
	Icon(Icons.AutoMirrored.Filled.Reply, null, Modifier.size(16.dp))
	Spacer(Modifier.width(4.dp))
	Text(StringManager.getString("reply"))
}

/**
 * This has the same icon, spacer and label layout as the mark-all variant, but with a single check
 * mark.
 */
internal val markAsReadButtonContent: @Composable RowScope.() -> Unit = {
	Icon(Icons.Default.Done, null, Modifier.size(16.dp))
	Spacer(Modifier.width(4.dp))
	Text(StringManager.getString("mark_as_read"))
}

/**
 * The theme error color sets the delete action apart from the other actions.
 */
internal val deleteNotificationIcon: @Composable () -> Unit = {
	Icon(Icons.Default.Delete, StringManager.getString("delete"), tint = MaterialTheme.colorScheme.error)
}
