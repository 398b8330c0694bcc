/*
 * Suspending pass-through that returns getLatestApkInfoWithLog's result for the given branch
 * preference unchanged.
 */
package dk.bravotix.theoutskirtsplayer

import dk.bravotix.theoutskirtsplayer.utils.getLatestApkInfoWithLog

suspend fun fetchLatestApkInfo(branchPreference: String): Pair<Int, String?> =
    getLatestApkInfoWithLog(branchPreference)
