/*
 * A lambda that returns null for any item it is given.
 */
package dk.bravotix.theoutskirtsplayer

class NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
