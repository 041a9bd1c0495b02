/*
 * Runs on a worker to record one non-fatal throwable as an "error" event for the controller's
 * current session. It does nothing while the session state says an exception is already being
 * handled, and only logs a warning when no session is open.
 */
package app.crashreport;

import android.util.Log;

import reporting.SessionReportingCoordinator;

public final class NonFatalEventTask implements Runnable {

	public final CrashlyticsController reporter;
	public final long timestamp;
	public final Throwable throwable;
	public final Thread thread;

	public NonFatalEventTask(CrashlyticsController reporter, long timestamp, Throwable throwable, Thread thread) {
		this.reporter = reporter;
		this.timestamp = timestamp;
		this.throwable = throwable;
		this.thread = thread;
	}

	@Override
	public final void run() {
		SessionState session = reporter.exceptionHandler;
		if (session != null && session.handlingException.get()) {
		} else {
			// Dividing by 1000 drops the last three digits, so 12,345 becomes 12.
			long current_timestamp = timestamp / 1000L;
			String sid = reporter.getCurrentSessionId();
			if (sid != null) {
				SessionReportingCoordinator eventRecorder = reporter.reportingCoordinator;
				// getClass() throws NullPointerException when the coordinator is null, before any
				// logging happens.
				eventRecorder.getClass();
				String s = "Persisting non-fatal event for session ".concat(sid);
				if (Log.isLoggable("FirebaseCrashlytics", 2)) {
					Log.v("FirebaseCrashlytics", s, null);
				}
				// The last argument is false on this non-fatal path.
				eventRecorder.persistEvent(throwable, thread, sid, "error", current_timestamp, false);
			} else {
				Log.w("FirebaseCrashlytics", "Tried to write a non-fatal exception while no session was open.", null);
			}
		}
	}
}
