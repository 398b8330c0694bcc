package dk.bravotix.theoutskirtsplayer

// Item key for a song row: the song's URL
object SongUrlOf : (Int, Song) -> Any {
    /**
     * The index is ignored, so a row keeps its key when reordered. Duplicate URLs would give
     * duplicate keys.
     */
    override operator fun invoke(index: Int, song: Song): Any {
        return song.url
    }
}
