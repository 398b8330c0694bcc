package dk.bravotix.theoutskirtsplayer

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Funktion til at hente og parse HTML-siden med sangene.
 *
 * Anvender Jsoup til at lave et HTTP GET-kald til den angivne URL og parse HTML-koden til et Document.
 *
 * @param songListUrl Den fulde URL til siden med sangene.
 * @return Jsoup Document-objekt.
 */
suspend fun fetchSongListDocument(songListUrl: String): Document {
    // This is a blocking network call that throws on failure. Callers run it on Dispatchers.IO.
    return Jsoup.connect(songListUrl).get()
}
