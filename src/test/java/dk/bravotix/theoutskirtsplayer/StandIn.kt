package dk.bravotix.theoutskirtsplayer

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts the stand-in for the app's server (stubs/StandInServer) once per JVM, in a child JVM: its HTTPS
 * server can't share a JVM with Robolectric's Conscrypt. Robolectric loads this object once per sandbox,
 * so "started" is a JVM-wide system property. The server re-reads stubs/library on every request, so a
 * test can copy an MP3 into [library] and see it served. Its log goes to target/net/standin.log.
 */
object StandIn {
    private const val FLAG = "standin.started"
    val library: File get() = File("stubs/library").absoluteFile

    fun ensureStarted() {
        // The lock is the constant string literal, which is interned and so shared by every class
        // loader's copy of this object, unlike this object's own monitor.
        synchronized(FLAG) { start() }
    }

    private fun start() {
        if (System.getProperty(FLAG) != null) return
        if (listening()) { System.setProperty(FLAG, "already running"); return }
        val log = File("target/net/standin.log").absoluteFile.also { it.parentFile.mkdirs() }
        // A dedicated classpath property wins; otherwise the child gets this JVM's classpath.
        val cp = System.getProperty("standin.classpath") ?: System.getProperty("java.class.path")
        val proc = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", cp, "StandInServer",
            library.path, File("target/net/server.p12").absolutePath, "changeit")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        // The loop polls every 100 ms for up to 30 s. The check fails at once if the child exits,
        // and it kills the child before reporting the log.
        val end = System.currentTimeMillis() + 30_000
        while (!log.readText().contains("StandInServer ready")) {
            check(proc.isAlive && System.currentTimeMillis() < end) { proc.destroyForcibly(); "stand-in did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
        // Recording the child's pid sets the flag, so later calls return at the first line of
        // start.
        System.setProperty(FLAG, proc.pid().toString())
    }

    private fun listening() = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 80), 300); true }
    } catch (e: Exception) { false }
}
