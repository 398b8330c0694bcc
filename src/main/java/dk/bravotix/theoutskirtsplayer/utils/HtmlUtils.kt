/*
 * Decodes escaped text, either URL percent-encoding then HTML entities or HTML entities alone, and
 * returns the input unchanged if decoding throws.
 */
package dk.bravotix.theoutskirtsplayer.utils

import java.net.URLDecoder

import org.jsoup.parser.Parser

object HtmlUtils {
    fun decodeHtmlAndUrl(input: String): String {
        return try {
            // URL decoding runs first, so a literal '+' in the input becomes a space.
            Parser.unescapeEntities(
                URLDecoder.decode(input, "UTF-8"),
                false
            )
        } catch (e: Exception) {
            input
        }
    }

    fun decodeHtmlEntities(input: String): String {
        return try {
            Parser.unescapeEntities(input, false)
        } catch (e: Exception) {
            input
        }
    }
}
