package dk.bravotix.theoutskirtsplayer.ui.components

/**
 * Default content type lambda for lazy list items: every item gets a null content type.
 */
private object NullContentType : Function1<Any?, Any?> {
    /**
     * Every item yields null, so content type never tells items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
