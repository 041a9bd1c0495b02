/*
 * Appends one timestamped entry for the given session to the controller's current log. It skips
 * the write while an exception is being handled and always returns null.
 */
package app.crashreport;

import java.util.concurrent.Callable;

import logs.LogFileManager;

public final class SessionEventTask  implements Callable {

	public final CrashlyticsController reporter;
	public final long timestamp;
	public final String sessionId;

	public SessionEventTask(CrashlyticsController reporter, long timestamp, String sessionId) {
		this.reporter = reporter;
		this.timestamp = timestamp;
		this.sessionId = sessionId;
	}

	@Override
	public final Object call() {
		SessionState session = reporter.exceptionHandler;
		// Guards against writing log entries while the session state reports an exception in
		// progress.
		if (session != null && session.handlingException.get()) {
		} else {
			LogFileManager writer = reporter.logFileManager;
			String sid = this.sessionId;
			writer.currentLog.writeToLog(this.timestamp, sid);
		}
		return null;
	}
}
