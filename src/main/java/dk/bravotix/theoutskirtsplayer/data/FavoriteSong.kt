package dk.bravotix.theoutskirtsplayer.data

/**
 * The timestamp default is taken at each construction, in epoch milliseconds. order defaults to 0,
 * so unset songs tie.
 */
data class FavoriteSong(
    val name: String,
    val url: String,
    val timestamp: Long = System.currentTimeMillis(),
    val order: Int = 0
)
