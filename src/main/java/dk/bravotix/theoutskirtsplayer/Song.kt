/*
 * Holds one track's name and URL, flags for missing and new tracks, optional cover-art bytes, a
 * modification time and a folder, with equality and hashing rewritten so songs compare by field
 * values.
 */
package dk.bravotix.theoutskirtsplayer

data class Song(
    val name: String,
    val url: String,
    val missing: Boolean = false,
    val coverArt: ByteArray? = null,
    val lastModified: Long = 0L,
    val folder: String? = null,
    val isNew: Boolean = false
) {
    // lastModified is deliberately left out of equality; cover art is compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Song

        if (name != other.name) return false
        if (url != other.url) return false
        if (missing != other.missing) return false
        if (folder != other.folder) return false
        if (isNew != other.isNew) return false
        // Two null arrays count as equal; a null and an empty array do not.
        if (coverArt != null) {
            if (other.coverArt == null) return false
            if (!coverArt.contentEquals(other.coverArt)) return false
        } else if (other.coverArt != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + missing.hashCode()
        result = 31 * result + (folder?.hashCode() ?: 0)
        result = 31 * result + isNew.hashCode()
        // Content hashing matches contentEquals above, so equal songs land in the same hash
        // bucket.
        result = 31 * result + (coverArt?.contentHashCode() ?: 0)
        return result
    }
}
