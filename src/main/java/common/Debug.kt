package common

import logging.Logger

/**
 * A debug line in the app's log.
 */
fun Logger.debug(tag: String, message: String) = log(tag, message)
