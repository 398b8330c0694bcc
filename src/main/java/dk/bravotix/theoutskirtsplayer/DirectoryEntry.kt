package dk.bravotix.theoutskirtsplayer

/**
 * A folder link of the legacy file browser.
 */
class DirectoryEntry(name: String, url: String) : FileEntry(name, url)
