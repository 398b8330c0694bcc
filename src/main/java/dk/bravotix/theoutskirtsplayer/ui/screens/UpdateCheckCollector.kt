/*
 * Flow collector that stores each non-null update result, a build number and an APK URL, in
 * Compose state and raises the update dialog flag.
 */
package dk.bravotix.theoutskirtsplayer.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateCheckCollector(
    private val latestBuild: MutableState<Int>,
    private val latestApkUrl: MutableState<String>,
    private val showUpdateDialog: MutableState<Boolean>
) : FlowCollector<Pair<Int, String>?> {
    override suspend fun emit(value: Pair<Int, String>?) {
        // A null emission leaves all three states unchanged.
        if (value != null) {
            val (build, url) = value
            latestBuild.value = build
            latestApkUrl.value = url
            // Set last, after the build and URL are already in place.
            showUpdateDialog.value = true
            Log.d("MusicPlayerScreen", "Automatisk opdateringscheck fra ViewModel: Build $build")
        }
    }
}
