/*
 * Renders text from StringManager's string map and redraws when that map or its refresh trigger
 * changes. LocalizedText looks up a template by key and formats it with the given arguments. If no
 * entry exists, it shows the key itself. RefreshableComposable wraps any content in a key block
 * tied to the refresh trigger, so the whole subtree is rebuilt on each trigger change.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

import dk.bravotix.theoutskirtsplayer.utils.StringManager

@Composable
fun LocalizedText(
    key: String,
    modifier: Modifier = Modifier,
    style: TextStyle? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    fontSize: TextUnit = TextUnit.Unspecified,
    vararg formatArgs: Any
){
    val allStrings by StringManager.strings.collectAsState()
    // Collecting the trigger, though its value is unused, subscribes this composable so each
    // trigger change forces recomposition.
    val refreshTrigger by StringManager.refreshTrigger.collectAsState()

    // Get the localized string or fall back to the key
    val localizedString = allStrings[key]?.let { template ->
        template.format(*formatArgs) ?: key
    } ?: key

    Text(
        modifier = modifier,
        text = localizedString,
        fontSize = fontSize,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = style ?: TextStyle.Default
    )
}

@Composable
fun RefreshableComposable(
    content: @Composable () -> Unit
) {
    val refreshTrigger by StringManager.refreshTrigger.collectAsState()

    // A new trigger value disposes and recreates the content, discarding any state remembered
    // inside it.
    key(refreshTrigger) { content() }
}
