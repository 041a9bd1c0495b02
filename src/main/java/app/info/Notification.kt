/*
 * Immutable pair of a numeric id and its text.
 */
package app.info

data class Notification(val id: Long, val text: String)
