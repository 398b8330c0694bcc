package dk.bravotix.theoutskirtsplayer.ui.components

/** Content type used for every changelog item: none. */
object ChangelogNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item lets all changelog entries share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
