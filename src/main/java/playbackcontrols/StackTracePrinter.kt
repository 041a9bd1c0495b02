/*
 * Error callback that prints the stack trace of the Throwable it receives.
 */
package playbackcontrols

object StackTracePrinter : (Any?) -> Any? {
    override fun invoke(exception: Any?): Any? = (exception as Throwable).printStackTrace()
}
