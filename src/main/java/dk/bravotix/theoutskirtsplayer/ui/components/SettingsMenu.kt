package dk.bravotix.theoutskirtsplayer.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dk.bravotix.theoutskirtsplayer.R
import dk.bravotix.theoutskirtsplayer.utils.StringManager

/**
 * Every text lambda calls StringManager.getString when it composes, not when the val is created,
 * so each composition picks up the string current at that moment.
 */
private val languageDanishFlagIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_flag_denmark),
        contentDescription = StringManager.getString("language_danish"),
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
    )
}

private val languageEnglishFlagIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_flag_uk),
        contentDescription = StringManager.getString("language_english"),
        modifier = Modifier.size(24.dp),
        tint = Color.Unspecified
    )
}

/**
 * As a top-level val this lambda is one shared instance, so passing it as a slot does not build a
 * new lambda on every recomposition.
 */
private val resetNewTracksBaselineText: @Composable RowScope.() -> Unit = {
    Text(
        text = StringManager.getString("reset_new_tracks_baseline"),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * The RowScope receiver lets this be passed where a Material3 button expects its RowScope content
 * slot.
 */
private val clearDataButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("clear_data"))
}

private val restartAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("restart_app"))
}

private val exitAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ExitToApp,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("exit_app"))
}

private val viewChangelogButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.History,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = StringManager.getString("view_changelog"))
}

private val clearDataLocalOnlyText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("clear_data_local_only"))
}

private val clearDataAndServerText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("clear_data_and_server"))
}

private val clearDataCancelText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("clear_data_cancel"))
}

private val clearDataWithFavoritesTitle: @Composable () -> Unit = {
    Text(StringManager.getString("clear_data_with_favorites_title"))
}

private val clearDataWithFavoritesMessage: @Composable () -> Unit = {
    Text(StringManager.getString("clear_data_with_favorites_message"))
}

private val downloadUpdateText: @Composable RowScope.() -> Unit = {
    Text(
        text = StringManager.getString("download_update"),
        textAlign = TextAlign.Center
    )
}

private val cancelCenteredText: @Composable RowScope.() -> Unit = {
    Text(
        text = StringManager.getString("cancel"),
        textAlign = TextAlign.Center
    )
}

private val updateDialogTitle: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("update_dialog_title"),
        textAlign = TextAlign.Center
    )
}

/**
 * Renders nothing and is a separate instance from emptyContentTwo.
 */
private val emptyContentOne: @Composable () -> Unit = { }
private val emptyContentTwo: @Composable () -> Unit = { }

private val downloadingApkText: @Composable () -> Unit = {
    Text(text = StringManager.getString("downloading_apk"))
}

private val okButtonText: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("ok"))
}

private val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = StringManager.getString("cancel"))
}

private val branchPreferenceDialogTitle: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("branch_preference_dialog_title"),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
}

private val branchExperimentalNotice: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("branch_experimental_notice"),
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        style = MaterialTheme.typography.bodySmall
    )
}

private val okDialogButtonText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("ok"))
}

private val cancelDialogButtonText: @Composable RowScope.() -> Unit = {
    Text(StringManager.getString("cancel"))
}

private val deviceAliasSettingText: @Composable () -> Unit = {
    Text(StringManager.getString("device_alias_setting"))
}

private val deviceAliasOptionalText: @Composable () -> Unit = {
    Text(StringManager.getString("device_alias_optional"))
}

private val deviceAliasHintText: @Composable () -> Unit = {
    Text(StringManager.getString("device_alias_hint"))
}

/**
 * This lambda draws no text beside the icon, so the icon carries its own description for
 * accessibility.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = StringManager.getString("close"),
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val latestBadgeText: @Composable () -> Unit = {
    Text(
        text = StringManager.getString("latest"),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}
