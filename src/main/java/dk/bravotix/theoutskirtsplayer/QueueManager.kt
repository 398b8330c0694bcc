/*
 * Builds Media3 MediaItems from a song list and loads them into the given ExoPlayer. Callers set
 * songList first and then call updateQueue. updateQueue rebuilds mediaQueue, records the start
 * index, seeks to that item and prepares the player. currentSongIndex is only stored and logged
 * here.
 */
package dk.bravotix.theoutskirtsplayer

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer

/**
 * Manager for køhåndtering og sangliste-administration.
 */
class QueueManager(
    private val player: ExoPlayer
) {
    var songList: List<Song> = emptyList()
        set(value) {
            field = value
            Log.d("QueueManager", "Sangliste opdateret: ${value.size} sange")
        }

    var mediaQueue: List<MediaItem> = emptyList()
        private set

    /**
     * -1 means no song has been selected yet.
     */
    var currentSongIndex: Int = -1
        set(value) {
            field = value
            Log.d("QueueManager", "Nuværende sang index sat til: $value")
        }

    var queueStartIndex: Int = 0
        private set

    fun createMediaQueue(): List<MediaItem> {
        // Songs map one-to-one in order, so an index into songList is also an index into the
        // queue.
        return songList.map { song ->
            MediaItem.Builder()
                .setUri(song.url)
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(song.name)
                    .setArtist(song.folder)
                    .build())
                .build()
        }
    }


    /**
     * Opdaterer den interne mediaQueue og indlæser den i ExoPlayer.
     */
    fun updateQueue(startIndex: Int = 0) {
        // An empty list leaves the player, mediaQueue and queueStartIndex unchanged.
        if (songList.isEmpty()) {
            return
        }
        mediaQueue = createMediaQueue()
        queueStartIndex = startIndex
        player.setMediaItems(mediaQueue)
        player.seekToDefaultPosition(startIndex)
        player.prepare()
        Log.d("QueueManager", "Media3 queue opdateret: ${mediaQueue.size} sange, start index: $startIndex")
    }
}
