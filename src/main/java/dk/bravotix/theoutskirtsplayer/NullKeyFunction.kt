package dk.bravotix.theoutskirtsplayer

class NullKeyFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
