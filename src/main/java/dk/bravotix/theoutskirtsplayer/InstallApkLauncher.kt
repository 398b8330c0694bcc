/*
 * Wraps installApk as a no-argument callback, such as an onClick, that captures the entry and UI
 * state; each call launches its own coroutine in the given scope, so repeated calls start
 * concurrent downloads.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InstallApkLauncher(
    private val scope: CoroutineScope,
    private val viewModel: FileBrowserViewModel,
    private val entry: FileEntry,
    private val context: Context,
    private val showProgress: MutableState<Boolean>,
    private val progress: MutableState<Float>,
    private val showPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            installApk(viewModel, entry, context, showProgress, progress, showPermissionDialog)
        }
    }
}
