/*
 * Fetches the page at url with Jsoup and returns the parsed Document.
 */
package dk.bravotix.theoutskirtsplayer

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

 class DocumentFetcher(
	private val url: String
) {
	suspend operator fun invoke(): Document =
		Jsoup.connect(url).get()
}
