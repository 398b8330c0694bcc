/*
 * Asks for a star rating of one to five and passes it to onSubmit as a Float. The chosen number is
 * the only state: each star button sets it and the row draws from it. Submitting with none chosen
 * is refused with a toast, and the dialog stays open.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Lets the user pick 1-5 stars for a song. Sending with no star picked only shows a toast.
 */
@Composable
fun RatingDialog(songName: String, onDismiss: () -> Unit, onSubmit: (rating: Float) -> Unit) {
    val context = LocalContext.current
    // 0 means no star is picked yet. The star buttons only ever set 1 to 5, and sending turns 4
    // into 4.0f.
    var rating by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StringManager.getString("rate_this_song")) },
        text = {
            Column {
                Text(songName, style = MaterialTheme.typography.bodyLarge)
                Row {
                    // Stars up to rating are filled, so with rating 3, stars 1 to 3 are filled and
                    // 4 to 5 outlined. Tapping the same star again keeps the value, so there is no
                    // way back to 0.
                    for (star in 1..5) IconButton(onClick = { rating = star }) {
                        Icon(
                            if (star <= rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                            "${StringManager.getString("star_rating")} $star",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                // The label reads the same state as the stars, so it follows each tap.
                Text(if (rating > 0) "${StringManager.getString("your_rating")}: $rating" else StringManager.getString("select_rating"))
            }
        },
        confirmButton = {
            Button(onClick = {
                if (rating == 0) Toast.makeText(context, StringManager.getString("no_rating_selected"), Toast.LENGTH_SHORT).show()
                else onSubmit(rating.toFloat())
            }, content = ratingDialogSubmitButtonContent)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ratingDialogCancelButtonContent) }
    )
}
