package logs

import logging.Logger

/** Writes one line to the app's debug log; the same as [Logger.log]. */
fun Logger.write(tag: String, message: String) = log(tag, message)
