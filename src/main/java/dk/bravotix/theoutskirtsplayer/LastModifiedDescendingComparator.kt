/*
 * Orders songs newest first by comparing lastModified with the arguments swapped.
 */
package dk.bravotix.theoutskirtsplayer

class LastModifiedDescendingComparator : Comparator<Song> {
    override fun compare(o1: Song, o2: Song): Int {
        return compareValues(o2.lastModified, o1.lastModified)
    }
}
