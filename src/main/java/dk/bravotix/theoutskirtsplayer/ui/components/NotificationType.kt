/*
 * The kinds of event a Notification can report, four in all.
 */
package dk.bravotix.theoutskirtsplayer.ui.components

enum class NotificationType {
    NEW_COMMENT, NEW_RATING, COMMENT_RATING, COMMENT_REPLY
}
