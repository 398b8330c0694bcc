/*
 * Sends every cast-connection value from the view model to ActivityCastConnectionCollector for the
 * activity.
 */
package dk.bravotix.theoutskirtsplayer

class CastConnectionSync(
    private val viewModel: MusicPlayerViewModel,
    private val activity: MainActivity
) {
    suspend fun run() {
        viewModel.isCastConnected.collect(ActivityCastConnectionCollector(activity))
    }
}
