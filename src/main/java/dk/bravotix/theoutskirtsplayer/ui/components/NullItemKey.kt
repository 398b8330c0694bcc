/*
 * A key function that ignores its argument and always returns null.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
