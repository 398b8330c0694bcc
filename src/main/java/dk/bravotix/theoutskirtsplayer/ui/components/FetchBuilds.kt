/*
 * Fetches the stable, development and old build lists in one call, copies them into the caller's
 * state and opens the selection dialog; a null result and a thrown exception each show a different
 * toast.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import dk.bravotix.theoutskirtsplayer.utils.BuildInfo
import dk.bravotix.theoutskirtsplayer.utils.StringManager
import dk.bravotix.theoutskirtsplayer.utils.getAllBuildsWithLog

/**
 * Fetch all available builds and open the build selection dialog
 */
suspend fun fetchBuilds(
    context: Context,
    stableBuilds: MutableState<List<BuildInfo>>,
    devBuilds: MutableState<List<BuildInfo>>,
    oldBuilds: MutableState<List<BuildInfo>>,
    showBuildSelectionDialog: MutableState<Boolean>,
    isLoadingBuilds: MutableState<Boolean>,
) {
    try {
        val builds = getAllBuildsWithLog()
        // A null result leaves the three lists and the dialog flag unchanged.
        if (builds != null) {
            stableBuilds.value = builds.stableBuilds
            devBuilds.value = builds.devBuilds
            oldBuilds.value = builds.oldBuilds
            showBuildSelectionDialog.value = true
        } else {
            Toast.makeText(context, StringManager.getString("could_not_fetch_builds"), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, StringManager.getString("error_fetching_builds"), Toast.LENGTH_SHORT).show()
    } finally {
        // The function only clears this flag and never sets it to true, whatever the outcome.
        isLoadingBuilds.value = false
    }
}
