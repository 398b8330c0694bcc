/*
 * Shows a near-full-screen dialog with one song's statistics, ratings and comments, all read from
 * a JSONObject that may hold "song", "ratings" and "comments" entries. SongDetailsDialog pulls
 * those entries out and renders two stat cards, then a tab row that switches one lazy list between
 * rating rows and comment rows. Each comment row goes to CommentItem, which checks whether the
 * comment's device id equals currentDeviceId; only then does it offer edit and delete, through
 * EditCommentDialog or a confirmation AlertDialog. Every change is reported upward through
 * callbacks and the JSON is never modified here, so the caller must pass new details for an edit
 * to appear. Timestamps from both lists go through formatTimestamp.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import dk.bravotix.theoutskirtsplayer.utils.StringManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Renders nothing unless visible is true and details is non-null; the rate and comment buttons
 * only forward to onRate and onComment, and all comment actions arrive as (commentId, …) calls
 * from the rows below.
 */
@Composable
fun SongDetailsDialog(
    visible: Boolean,
    songName: String,
    details: JSONObject?,
    currentDeviceId: String,
    onDismiss: () -> Unit,
    onCommentEdit: (commentId: Long, newText: String, newAlias: String?) -> Unit,
    onCommentDelete: (commentId: Long) -> Unit,
    onCommentPrivacyToggle: (commentId: Long, isPrivate: Boolean) -> Unit,
    onRate: () -> Unit,
    onComment: () -> Unit
) {
    // Returning before the Dialog removes it from composition, so the remembered tab selection is
    // dropped and the dialog reopens on the ratings tab.
    if (!visible || details == null) return

    // Turning off the platform default width lets the card's fillMaxWidth(0.95f) measure against
    // the whole window rather than the narrower standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The card takes 95% of the width and 80% of the height; the LazyColumn at the bottom
        // fills whatever height the header, buttons, stats and tabs leave.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.8f)
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = StringManager.getString("song_details"),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onDismiss) { Text(StringManager.getString("close")) }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    songName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onRate) { Text(StringManager.getString("rate_song")) }
                    OutlinedButton(onComment) { Text(StringManager.getString("comment_on_song")) }
                }
                Spacer(Modifier.height(16.dp))

                // Each opt lookup yields null when the key is missing or holds another type, so
                // every section degrades on its own: no song object hides the stats row, and a
                // missing array gives a zero count and the empty state.
                val songObj = details.optJSONObject("song")
                val ratingsArr = details.optJSONArray("ratings")
                val commentsArr = details.optJSONArray("comments")

                // Song stats row
                if (songObj != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Stat Cards
                        val averageRating = songObj.optDouble("average_rating", 0.0)
                        // A missing rating defaults to 0.0, and anything not above zero shows the
                        // no-rating text; otherwise one decimal is kept in the default locale,
                        // e.g. 3.66 becomes "3.7", or "3,7" where the decimal separator is a
                        // comma.
                        StatCard(
                            StringManager.getString("average_rating"),
                            if (averageRating > 0) "%.1f".format(averageRating) else StringManager.getString("no_rating"),
                            Modifier.weight(1f)
                        )
                        // A missing or non-numeric total_plays falls back to 0 and is shown as
                        // "0".
                        StatCard(
                            StringManager.getString("total_plays"),
                            songObj.optInt("total_plays", 0).toString(),
                            Modifier.weight(1f)
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                // Tab Selector
                val tabTitles = listOf(StringManager.getString("ratings"), StringManager.getString("comments"))
                // The tab index is remembered without keys, so it survives recompositions and new
                // details while the dialog stays shown; 0 is ratings and 1 is comments.
                var selectedTab by remember { mutableIntStateOf(0) }
                TabRow(selectedTabIndex = selectedTab) {
                    // Each label carries its list's size in brackets, e.g. "ratings (3)", built
                    // from the same arrays the list reads, so the count and the rows match.
                    tabTitles.forEachIndexed { idx, t ->
                        Tab(selected = selectedTab == idx,
                            onClick = { selectedTab = idx },
                            text = {
                                Text("$t (${
                                    when(idx) {
                                        0 -> ratingsArr?.length() ?: 0
                                        1 -> commentsArr?.length() ?: 0
                                        else -> 0
                                    }
                                })")
                            })
                    }
                }
                Spacer(Modifier.height(16.dp))

                // Ratings/Comments
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This when runs inside the LazyColumn's builder, so it decides which items
                    // are added rather than drawing anything itself.
                    when (selectedTab) {
                        0 -> // Ratings
                            if (ratingsArr != null && ratingsArr.length() > 0)
                                // getJSONObject needs every array element to be a JSON object; the
                                // fields inside are read with defaults, so missing ones give empty
                                // text and a 0.0 rating.
                                items(ratingsArr.length()) { idx ->
                                    val obj = ratingsArr.getJSONObject(idx)
                                    val ratedAt = obj.optString("rated_at", "")
                                    val deviceIdShort = obj.optString("device_id_short", "")
                                    // The rating is narrowed to Float for SongRating; RatingItem
                                    // later prints it with Float.toString, so 4 is shown as "4.0".
                                    val rating = obj.optDouble("rating", 0.0).toFloat()
                                    RatingItem(SongRating(rating, ratedAt, deviceIdShort))
                                }
                            else
                                item { EmptyState(StringManager.getString("no_ratings_yet"), StringManager.getString("no_ratings_desc")) }
                        1 -> { // Comments
                            if (commentsArr != null && commentsArr.length() > 0) {
                                items(commentsArr.length()) { idx ->
                                    val obj = commentsArr.getJSONObject(idx)
                                    // A missing comment_id becomes 0 and missing text fields
                                    // become empty strings; the alias also treats the literal text
                                    // "null" as absent, because org.json's optString turns a JSON
                                    // null into that string.
                                    val comment = SongComment(
                                        commentId = obj.optLong("comment_id"),
                                        commentText = obj.optString("comment_text"),
                                        deviceAlias = obj.optString("device_alias").let { if (it.isNullOrEmpty() || it == "null") null else it },
                                        commentedAt = obj.optString("commented_at"),
                                        deviceIdShort = obj.optString("device_id_short"),
                                        deviceId = obj.optString("device_id"),
                                        isPrivate = when (
                                            val anyValue = obj.opt("is_private")
                                        ) {
                                            is Boolean -> anyValue
                                            is Number -> anyValue.toInt() == 1
                                            is String -> anyValue.toBoolean() || anyValue == "1"
                                            else -> false
                                        }
                                    )
                                    // The callbacks are passed straight through; CommentItem adds
                                    // the comment's id before calling them.
                                    CommentItem(
                                        comment = comment,
                                        currentDeviceId = currentDeviceId,
                                        onCommentEdit = onCommentEdit,
                                        onCommentDelete = onCommentDelete,
                                        onCommentPrivacyToggle = onCommentPrivacyToggle
                                    )
                                }
                            } else {
                                // The comments tab shows one empty-state item when the array is
                                // missing or has no elements.
                                item { EmptyState(StringManager.getString("no_comments_yet"), StringManager.getString("no_comments_desc")) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Puts a label above a bold value in a secondary-container card; the caller's modifier carries
 * weight(1f), so the two stat cards split the row equally.
 */
@Composable
private fun StatCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.secondaryContainer
    )) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            Text(
                text = value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }
}

/**
 * Lays out one rating as a star with the number on the left and the short device id above the
 * formatted time on the right.
 */
@Composable
private fun RatingItem(
    rating: SongRating
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = rating.rating.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            // The weighted spacer takes all free width, pushing the device and time column to the
            // card's end edge.
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "Enhed: ${rating.deviceIdShort}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = formatTimestamp(rating.ratedAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws one comment card and owns its edit and delete dialogs; the flags are remembered per list
 * item, and because the items carry no explicit keys, that state follows the item's position in
 * the list.
 */
@Composable
private fun CommentItem(
    comment: SongComment,
    currentDeviceId: String,
    onCommentEdit: (commentId: Long, newText: String, newAlias: String?) -> Unit,
    onCommentDelete: (commentId: Long) -> Unit,
    onCommentPrivacyToggle: (commentId: Long, isPrivate: Boolean) -> Unit
) {
    var showEditDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Ownership is a plain string comparison of the comment's device_id with currentDeviceId; it
    // controls the colours and whether the edit and delete buttons appear.
    val isOwnComment = comment.deviceId == currentDeviceId
    // Colour choice: own and private gives tertiaryContainer at 70% alpha, own and public gives
    // primaryContainer at 50%, and anyone else's comment gives surfaceVariant whatever its
    // privacy.
    val containerColor = when {
        isOwnComment && comment.isPrivate -> MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.7f)
        isOwnComment -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // The heading is the alias, or the anonymous text when there is no alias, with
                    // the private marker added after a space for any private comment, own or not.
                    Text(
                        text = (comment.deviceAlias?.takeIf { it.isNotEmpty() } ?: StringManager.getString("anonymous")) +
                                if (comment.isPrivate) " ${StringManager.getString("private_indicator")}" else "",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = when {
                            isOwnComment && comment.isPrivate -> MaterialTheme.colorScheme.tertiary
                            isOwnComment -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = formatTimestamp(comment.commentedAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The edit and delete buttons only set local flags; nothing is sent until a
                    // dialog is confirmed.
                    if (isOwnComment) {
                        Row(
                            modifier = Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            TextButton(
                                onClick = { showEditDialog = true },
                                modifier = Modifier.height(32.dp)
                            ) { Text(StringManager.getString("edit")) }
                            TextButton(
                                onClick = { showDeleteDialog = true },
                                modifier = Modifier.height(32.dp)
                            ) { Text(StringManager.getString("delete")) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = comment.commentText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    // The edit dialog closes only through this caller: saving calls onCommentEdit and then clears
    // the flag, while privacy changes go to onCommentPrivacyToggle at once, apart from saving.
    if (showEditDialog) {
        EditCommentDialog(
            comment = comment,
            onDismiss = { showEditDialog = false },
            onSave = { newText, newAlias ->
                onCommentEdit(comment.commentId, newText, newAlias)
                showEditDialog = false
            },
            onPrivacyToggle = { isPrivate -> onCommentPrivacyToggle(comment.commentId, isPrivate) }
        )
    }
    // onCommentDelete fires only from the confirm button; dismissing the dialog or pressing cancel
    // just clears the flag.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text(StringManager.getString("confirm_delete_comment")) },
            text = { Text(StringManager.getString("confirm_delete_comment_message"))  },
            confirmButton = {
                Button(
                    onClick = {
                        onCommentDelete(comment.commentId)
                        showDeleteDialog = false
                    }
                ) { Text(StringManager.getString("delete")) }
            },
            dismissButton = {
                OutlinedButton(onClick = { showDeleteDialog = false }) { Text(StringManager.getString("cancel")) }
            }
        )
    }
}

/**
 * The fields are seeded from the comment once by remember, so a new comment value arriving while
 * the dialog is open does not reset what the user typed. Privacy is not part of onSave: each
 * checkbox change is reported right away through onPrivacyToggle, and cancelling afterwards does
 * not undo it.
 */
@Composable
private fun EditCommentDialog(
    comment: SongComment,
    onDismiss: () -> Unit,
    onSave: (newText: String, newAlias: String?) -> Unit,
    onPrivacyToggle: (isPrivate: Boolean) -> Unit
) {
    var commentText by remember { mutableStateOf(comment.commentText) }
    // A missing alias starts as an empty field; on save an empty or blank field turns back into
    // null.
    var deviceAlias by remember { mutableStateOf(comment.deviceAlias ?: "") }
    var isPrivate by remember { mutableStateOf(comment.isPrivate) }
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = StringManager.getString("edit_comment"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // The alias field is single-line, unlike the comment field below.
                OutlinedTextField(
                    value = deviceAlias,
                    onValueChange = { deviceAlias = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(StringManager.getString("device_alias_optional")) },
                    placeholder = { Text(StringManager.getString("device_alias_hint")) },
                    singleLine = true
                )
                // The comment field has a fixed 120 dp height and shows at most four lines at a
                // time.
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    label = { Text(StringManager.getString("your_comment")) },
                    placeholder = { Text(StringManager.getString("comment_placeholder")) },
                    maxLines = 4
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox updates local state and reports the change straight away rather
                    // than waiting for the update button.
                    Checkbox(
                        checked = isPrivate,
                        onCheckedChange = {
                            isPrivate = it
                            onPrivacyToggle(it)
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            StringManager.getString("private_comment"),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            StringManager.getString("private_comment_desc"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) { Text(StringManager.getString("cancel")) }
                    // The button is disabled while the text is blank, and onClick repeats the
                    // check. On save the text is trimmed and a blank alias becomes null, e.g. "
                    // Kitchen " is sent as "Kitchen" and "   " as null.
                    Button(
                        onClick = {
                            if (commentText.isNotBlank()) {
                                onSave(
                                    commentText.trim(),
                                    deviceAlias.takeIf { it.isNotBlank() }?.trim()
                                )
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = commentText.isNotBlank()
                    ) { Text(StringManager.getString("update_comment")) }
                }
            }
        }
    }
}

/**
 * Expects "yyyy-MM-dd HH:mm:ss" text and returns it as "dd/MM HH:mm". Both formats use the default
 * time zone, so the hour is shown as received and not converted.
 */
private fun formatTimestamp(timestamp: String): String {
    return try {
        // New SimpleDateFormat instances are built on each call, since that class holds mutable
        // parsing state and cannot be shared safely between threads.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val outputFormat = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        val date = inputFormat.parse(timestamp)
        // If parse yields null, the current time is formatted in its place.
        outputFormat.format(date ?: Date())
    } catch (e: Exception) {
        // When parsing fails, the text before the first 'T' is kept and then only what follows its
        // first space. A string with neither character, including an empty one, comes back
        // unchanged, because substringAfter returns the whole string when the delimiter is
        // missing.
        timestamp.substringBefore('T').substringAfter(' ')
    }
}
