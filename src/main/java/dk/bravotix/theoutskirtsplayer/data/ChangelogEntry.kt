/*
 * One release record: version and build text, feature lines, and a latest flag that defaults to
 * false.
 */
package dk.bravotix.theoutskirtsplayer.data

data class ChangelogEntry(
    val version: String,
    val build: String,
    val features: List<String>,
    val isLatest: Boolean = false
)
