/*
 * Downloads and installs a build's APK while driving three shared Compose states. Progress
 * callbacks write the fraction into downloadProgress, and a true result dismisses the dialog. An
 * abort callback, a false result or a thrown exception each reset isDownloading,
 * showDownloadProgress and downloadProgress to their idle values. The abort and exception paths
 * also show a short toast.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import dk.bravotix.theoutskirtsplayer.utils.BuildInfo
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.downloadAndInstallApk

internal suspend fun downloadBuild(
    build: BuildInfo,
    context: Context,
    onDismiss: () -> Unit,
    downloadProgress: MutableState<Float>,
    isDownloading: MutableState<Boolean>,
    showDownloadProgress: MutableState<Boolean>
) {
    try {
        val installResult: Boolean = downloadAndInstallApk(
            build.url,
            context,
            { progress: Float ->
                Log.d("BuildSelectionDialog", "Download progress: " + (progress * 100) + "%")
                downloadProgress.value = progress
            },
            {
                isDownloading.value = false
                showDownloadProgress.value = false
                downloadProgress.value = 0f
                Toast
                    .makeText(
                        context,
                        StringManager.getString("download_aborted"),
                        Toast.LENGTH_SHORT
                    )
                    .show()
            }
        )

        if (installResult) {
            onDismiss()
        } else {
            isDownloading.value = false
            showDownloadProgress.value = false
            downloadProgress.value = 0f
        }
    } catch (e: Exception) {
        // Any exception from the install call resets the same states, and a null message falls
        // back to "Unknown error".
        isDownloading.value = false
        showDownloadProgress.value = false
        downloadProgress.value = 0f
        Toast
            .makeText(
                context,
                StringManager.getString("download_error", e.message ?: "Unknown error"),
                Toast.LENGTH_SHORT
            )
            .show()
    }
}
