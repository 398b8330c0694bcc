/*
 * Persists the chosen branch name under the branch preference key, then writes a debug log line
 * with the saved value.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import android.content.Context
import android.util.Log

import dk.bravotix.theoutskirtsplayer.utils.KEY_BRANCH_PREFERENCE
import dk.bravotix.theoutskirtsplayer.utils.saveStringSetting

internal suspend fun saveBranchPreference(context: Context, newBranch: String) {
    saveStringSetting(context, KEY_BRANCH_PREFERENCE, newBranch)
    Log.d("SettingsMenu", "Branch preference saved: $newBranch")
}
