/*
 * Exception type carrying nothing but the message it is given.
 */
package app.error

class ConfigException(msg: String) : Exception(msg)
