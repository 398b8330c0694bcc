/*
 * Checks the saved branch for a newer build: fetches its latest build number and APK URL, stores
 * both in the caller's state, then opens the update dialog or shows a toast.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.KEY_BRANCH_PREFERENCE
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.getLatestApkInfoWithLog
import dk.bravotix.theoutskirtsplayer.utils.readStringSetting

/**
 * Check for a newer build on the selected branch
 */
suspend fun checkForUpdates(
    context: Context,
    isCheckingForUpdates: MutableState<Boolean>,
    latestBuild: MutableState<Int>,
    latestApkUrl: MutableState<String?>,
    showUpdateDialog: MutableState<Boolean>,
) {
    isCheckingForUpdates.value = true

    try {
        // Defaults to the stable branch when no branch is saved.
        val currentBranch = readStringSetting(context, KEY_BRANCH_PREFERENCE, "stable")
        val (buildNumber, apkUrl) = getLatestApkInfoWithLog(currentBranch)

        latestBuild.value = buildNumber
        latestApkUrl.value = apkUrl

        val installedBuildNumber = 32
        // Newer means above 32 with a URL present: 33 with a URL opens the dialog, while 32, or 40
        // without a URL, shows the no-update toast.
        val isNewer = buildNumber > installedBuildNumber && apkUrl != null

        if (isNewer) {
            showUpdateDialog.value = true
        } else {
            Toast.makeText(context, StringManager.getString("no_update_available"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, StringManager.getString("update_check_failed"), Toast.LENGTH_SHORT).show()
    } finally {
        // Clears the flag after success and failure alike.
        isCheckingForUpdates.value = false
    }
}
