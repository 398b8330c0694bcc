/*
 * Holds one rating together with when it was given and which device gave it.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

data class SongRating(
    val rating: Float,
    val ratedAt: String,
    val deviceIdShort: String
)
