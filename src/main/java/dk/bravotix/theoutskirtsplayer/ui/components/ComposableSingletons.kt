package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import dk.bravotix.theoutskirtsplayer.utils.StringManager

// Shared composable lambdas for the song details dialog.
internal object `ComposableSingletons$SongDetailsDialogKt` {
  /**
   * The RowScope receiver fits button content slots.
   */
  internal val `lambda$_9737811`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("close"))
  }

  /**
   * fillMaxWidth is needed for TextAlign.Center to take effect; without it the Text wraps its
   * content and stays at the start.
   */
  internal val `lambda$_661005507`: @Composable LazyItemScope.() -> Unit = {
    Text(text = StringManager.getString("no_ratings_yet"), style =
        MaterialTheme.typography.bodyMedium, color =
        MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier =
        Modifier.fillMaxWidth())
  }

  internal val `lambda$1623214950`: @Composable LazyItemScope.() -> Unit = {
    Text(text = StringManager.getString("no_comments_yet"), style =
        MaterialTheme.typography.bodyMedium, color =
        MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier =
        Modifier.fillMaxWidth())
  }

  internal val `lambda$_489494564`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("edit"), style =
        MaterialTheme.typography.labelSmall)
  }

  internal val `lambda$_1701721453`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("delete"), style =
        MaterialTheme.typography.labelSmall)
  }

  /**
   * Same key as the edit-row label but without labelSmall, so the style comes from the enclosing
   * content.
   */
  internal val `lambda$_1444304767`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("delete"))
  }

  internal val `lambda$_1398322947`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("cancel"))
  }

  /**
   * No receiver, so this fits slots taking a plain composable.
   */
  internal val `lambda$201251309`: @Composable () -> Unit = {
    Text(text = StringManager.getString("confirm_delete_comment"))
  }

  internal val `lambda$504138700`: @Composable () -> Unit = {
    Text(text = StringManager.getString("confirm_delete_comment_message"))
  }

  internal val `lambda$850959639`: @Composable () -> Unit = {
    Text(text = StringManager.getString("device_alias_optional"))
  }

  internal val `lambda$_1352478120`: @Composable () -> Unit = {
    Text(text = StringManager.getString("device_alias_hint"))
  }

  internal val `lambda$_1721066176`: @Composable () -> Unit = {
    Text(text = StringManager.getString("your_comment"))
  }

  internal val `lambda$_1805875647`: @Composable () -> Unit = {
    Text(text = StringManager.getString("comment_placeholder"))
  }

  internal val `lambda$_916794492`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("cancel"))
  }

  internal val `lambda$869991878`: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("update_comment"))
  }
}
