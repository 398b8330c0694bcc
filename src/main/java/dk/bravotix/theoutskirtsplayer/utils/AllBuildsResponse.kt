package dk.bravotix.theoutskirtsplayer.utils

/**
 * The server's build lists, by branch.
 */
data class AllBuildsResponse(
    val currentBuild: Int,
    val stableBuilds: List<BuildInfo>,
    val devBuilds: List<BuildInfo>,
    val oldBuilds: List<BuildInfo>
)
