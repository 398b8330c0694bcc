/*
 * Content-type function that ignores its argument and always yields null.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

private object BuildSelectionDialogNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
