package diagnostics

import logging.Logger

/** Writes one line to the app's debug log; the same as [Logger.log]. */
fun log(logger: Logger, tag: String, message: String) = logger.log(tag, message)
