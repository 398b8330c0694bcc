/*
 * Passes each song's name and url as a pair, in list order, to the telemetry manager's favorite
 * sync.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

import dk.bravotix.theoutskirtsplayer.Song
import dk.bravotix.theoutskirtsplayer.utils.TelemetryManager

internal suspend fun syncFavoriteSongs(
    songs: List<Song>,
    telemetryManager: TelemetryManager,
) {
    telemetryManager.syncFavorites(songs.map { Pair(it.name, it.url) })
}
