/*
 * Plain Exception subclass whose only content is the supplied message.
 */
package app.error

class ValidationException(msg: String) : Exception(msg)
