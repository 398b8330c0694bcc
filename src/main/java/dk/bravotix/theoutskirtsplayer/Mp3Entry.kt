package dk.bravotix.theoutskirtsplayer

/**
 * An MP3 file link of the legacy file browser.
 */
class Mp3Entry(name: String, url: String) : FileEntry(name, url)
