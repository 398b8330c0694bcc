/*
 * Downloads an entry's APK into the app cache, then opens it with a package-archive ACTION_VIEW
 * intent through a FileProvider URI, setting the shared progress state around the download.
 * Failures hide the progress and show a toast.
 */
package dk.bravotix.theoutskirtsplayer

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installApk(
    viewModel: FileBrowserViewModel,
    entry: FileEntry,
    context: Context,
    showProgress: MutableState<Boolean>,
    progress: MutableState<Float>,
    showPermissionDialog: MutableState<Boolean>
) {
    try {
        showProgress.value = true
        progress.value = 0f
        val apkUrl = viewModel.getFullUrl(entry.url)
        val cacheDir = context.cacheDir.canonicalFile
        val apkFile = File(cacheDir, entry.name).canonicalFile
        // Canonical paths resolve names like ../x, so a name that leads outside the cache
        // directory fails this prefix check and lands in the outer catch.
        if (!apkFile.path.startsWith(cacheDir.path + File.separator)) {
            throw IllegalArgumentException("Invalid APK file name")
        }
        // The blocking download runs on the IO dispatcher so the caller's thread stays free.
        withContext(Dispatchers.IO) {
            downloadApk(apkUrl, apkFile, progress)
        }
        showProgress.value = false
        // The authority must match the app's declared FileProvider.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the cached file through the URI.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            context.startActivity(intent)
        } catch (e: SecurityException) {
            // Installing from unknown sources is not allowed yet
            showPermissionDialog.value = true
        } catch (e: Exception) {
            Toast.makeText(context, "Kunne ikke hente/installere APK", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        showProgress.value = false
        Toast.makeText(context, "Kunne ikke hente/installere APK", Toast.LENGTH_SHORT).show()
    }
}
