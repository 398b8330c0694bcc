package dk.bravotix.theoutskirtsplayer

/**
 * An APK file link of the legacy file browser.
 */
class ApkEntry(name: String, url: String) : FileEntry(name, url)
