/*
 * Sorts songs by name, ignoring a trailing case-sensitive ".mp3".
 */
package dk.bravotix.theoutskirtsplayer

class SongNameComparator : Comparator<Song> {
    override fun compare(o1: Song, o2: Song): Int {
        return compareValues(o1.name.removeSuffix(".mp3"), o2.name.removeSuffix(".mp3"))
    }
}
