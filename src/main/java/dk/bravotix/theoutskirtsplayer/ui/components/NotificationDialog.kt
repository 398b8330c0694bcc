/*
 * Lists the notifications it is given in a wide card and maps every action to a callback. The list
 * is never changed here, so read, deleted and answered items change only when the caller passes a
 * new list. One piece of local state, replyTo, picks the notification being answered. While it is
 * set, a second dialog asks for the reply text and sends it with that notification's comment id.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * The server's notifications for this device, unread ones highlighted. Those about a comment can
 * be answered; the reply text is asked for in a second dialog.
 */
@Composable
fun NotificationDialog(
    notifications: List<Notification>,
    onDismiss: () -> Unit,
    onMarkAsRead: (notificationId: Long) -> Unit,
    onMarkAllAsRead: () -> Unit,
    onDelete: (notificationId: Long) -> Unit,
    onReply: (commentId: Long, replyText: String) -> Unit
) {
    // Null while no reply is being written. It is set only by the reply button.
    var replyTo by remember { mutableStateOf<Notification?>(null) }
    // usePlatformDefaultWidth = false lets the card below size itself to 95% of the width and 80%
    // of the height, instead of the platform's dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.8f)) {
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    StringManager.getString("notifications"),
                    Modifier.weight(1f).padding(8.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
                IconButton(onClick = onDismiss, content = closeDialogIcon)
            }
            // Shown only while at least one notification is unread.
            if (notifications.any { !it.isRead }) TextButton(onClick = onMarkAllAsRead, content = markAllReadButtonContent)
            // With an empty list this text shows, and the LazyColumn below renders no items.
            if (notifications.isEmpty()) Text(StringManager.getString("no_notifications"), Modifier.padding(16.dp))
            LazyColumn(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by id, so ids must be unique in the list, because a repeated key
                // makes LazyColumn throw.
                items(notifications, key = { it.id }) { n ->
                    Card(colors = CardDefaults.cardColors(
                        containerColor = if (n.isRead) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer
                    )) {
                        // The title key is built from n.type.name lowercased. A type named
                        // NEW_RATING reads the key "notification_new_rating", so each new type
                        // needs a matching string.
                        Column(Modifier.padding(12.dp)) {
                            // notification_new_comment, _new_rating, _comment_rating, _comment_reply
                            Text(
                                StringManager.getString("notification_" + n.type.name.lowercase()),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Text(n.message, style = MaterialTheme.typography.bodyMedium)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The reply button appears only when commentId is non-null and
                                // opens the second dialog for this notification. The mark-as-read
                                // button appears only on unread items.
                                if (n.commentId != null) TextButton(onClick = { replyTo = n }, content = replyButtonContent)
                                if (!n.isRead) TextButton(onClick = { onMarkAsRead(n.id) }, content = markAsReadButtonContent)
                                Spacer(Modifier.weight(1f))
                                IconButton(onClick = { onDelete(n.id) }, content = deleteNotificationIcon)
                            }
                        }
                    }
                }
            }
        }
    }
    // The reply dialog is composed only while replyTo is set. The remembered reply text is
    // therefore dropped when the dialog closes and starts empty next time.
    replyTo?.let { n ->
        var reply by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { replyTo = null },
            title = { Text(StringManager.getString("reply_to_comment")) },
            text = {
                Column {
                    // The answered comment is quoted when the notification carries it.
                    n.originalComment?.let { Text("\"$it\"", style = MaterialTheme.typography.bodySmall) }
                    OutlinedTextField(reply, { reply = it }, placeholder = { Text(StringManager.getString("write_reply")) })
                }
            },
            confirmButton = {
                Button(onClick = { onReply(n.commentId!!, reply.trim()); replyTo = null }, enabled = reply.isNotBlank()) {
                    // Sending trims the text and clears replyTo, which closes this dialog.
                    // commentId!! relies on replyTo being set only for notifications that have a
                    // commentId.
                    Text(StringManager.getString("send_reply"))
                }
            },
            dismissButton = { TextButton(onClick = { replyTo = null }) { Text(StringManager.getString("cancel")) } }
        )
    }
}
