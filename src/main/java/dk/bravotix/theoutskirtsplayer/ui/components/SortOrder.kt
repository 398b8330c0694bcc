/*
 * Lists three orderings for songs: latest first, alphabetical and random.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

enum class SortOrder {
    LATEST_FIRST,
    ALPHABETICAL,
    RANDOM
}
