/*
 * Collects a comment on a song and whether it is private, then hands both to the caller through
 * onSubmit. The text and the switch live in remembered state local to the dialog. Sending does not
 * close the dialog itself, so the caller decides when it goes away.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Writes a comment on a song, public unless the private switch is on. Blank text cannot be sent.
 */
@Composable
fun CommentDialog(songName: String, onDismiss: () -> Unit, onSubmit: (comment: String, isPrivate: Boolean) -> Unit) {
    // Starts empty each time the dialog enters composition, and every keystroke replaces it
    // through onValueChange.
    var comment by remember { mutableStateOf("") }
    // Off by default, so a comment is public unless the user turns the switch on.
    var isPrivate by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StringManager.getString("comment_this_song")) },
        text = {
            Column {
                // The song name only labels the dialog. onSubmit does not receive it, so the
                // caller must know which song is meant.
                Text(songName, style = MaterialTheme.typography.bodyLarge)
                // Only the trimmed text reaches onSubmit, and the send button stays disabled while
                // the text is blank. For example, "  hi  " is sent as "hi", and "   " cannot be
                // sent. maxLines caps the visible height at four lines, but the text itself has no
                // length limit here.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    // Label of the comment input field
                    label = { Text(StringManager.getString("your_comment")) },
                    // Placeholder of the comment input field
                    placeholder = { Text(StringManager.getString("comment_placeholder")) },
                    maxLines = 4
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = isPrivate, onCheckedChange = { isPrivate = it })
                    Column {
                        Text(StringManager.getString("private_comment"))
                        Text(StringManager.getString("private_comment_desc"), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onSubmit(comment.trim(), isPrivate) }, enabled = comment.isNotBlank()) {
                Text(StringManager.getString("submit_comment"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(StringManager.getString("cancel"))
            }
        }
    )
}
