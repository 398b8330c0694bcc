/*
 * Forwards the view model's cast-connection values to the music service through
 * CastStatusCollector.
 */
package dk.bravotix.theoutskirtsplayer

class CastStatusSync(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) {
    suspend fun run() {
        viewModel.isCastConnected.collect(CastStatusCollector(activity))
    }
}
