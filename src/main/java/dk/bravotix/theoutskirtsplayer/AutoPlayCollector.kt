/*
 * Forwards each emitted autoplay Boolean into the service's isAutoPlayEnabled field, with debug
 * logs around the write.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for autoplay changes that updates the service autoplay setting.
 */
internal class AutoPlayCollector(private val service: MusicPlayerService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Log.d("MusicPlayerService", "Autoplay observer triggered: $value")
        // Written unconditionally, so a repeated value simply reassigns it.
        service.isAutoPlayEnabled = value
        Log.d(
            "MusicPlayerService",
            "Autoplay setting opdateret: $value"
        )
    }
}
