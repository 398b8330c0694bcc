/*
 * Downloads an APK into the app cache and then asks the system to open it as a package archive
 * through a FileProvider URI. Progress is shared with the UI through two Compose states. The
 * visibility flag is raised at the start and cleared in the finally block. The float is reset to
 * zero before downloadApk updates it. Failures in the download or install steps are shown as
 * toasts instead of propagating.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApkUpdater(private val context: Context, private val showDownloadProgress: MutableState<Boolean>, private val downloadProgress: MutableState<Float>, private val apkUrl: String) {
    suspend fun run() {
        try {
            showDownloadProgress.value = true
            downloadProgress.value = 0f

            // A fixed file name means every run targets the same cache file.
            val apkFile = File(context.cacheDir, "update.apk")

            try {
                // The download runs on the IO dispatcher while the state writes around it stay on
                // the caller's context, so run must be called from a coroutine.
                withContext(Dispatchers.IO) {
                    downloadApk(apkUrl, apkFile, downloadProgress)
                }
            } catch (_: Exception) {
                Toast.makeText(
                    context,
                    StringManager.getString("could_not_download_apk"),
                    Toast.LENGTH_SHORT
                ).show()

                // Returning here skips the install, but the finally block still hides the progress
                // indicator.
                return
            }

            // Install the APK
            try {
                // The authority must match a provider declared as the package name plus
                // ".provider". If the file lies outside that provider's configured paths,
                // getUriForFile throws, and the outer catch reports it.
                val apkUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.provider",
                    apkFile
                )

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // NEW_TASK lets this start from a non-Activity context, and the read grant
                    // lets the installer open the content URI.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                try {
                    context.startActivity(intent)
                }catch (e: SecurityException){
                    Toast.makeText(
                        context,
                        StringManager.getString("permission_required"),
                        Toast.LENGTH_LONG
                    ).show()
                }catch (_: Exception) {
                    Toast.makeText(
                        context,
                        StringManager.getString("could_not_download_apk"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (_: Exception) {
                Toast.makeText(
                    context,
                    StringManager.getString("could_not_download_apk"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } finally {
            showDownloadProgress.value = false
        }
    }
}
