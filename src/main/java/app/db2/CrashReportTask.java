/*
 * Runs one of several station-database or crash-report jobs chosen by mode when called. Modes 0
 * and 1 work on a StationDao: 0 inserts a list of stations in one transaction, and 1 reads a
 * cursor into a list of stations. Mode 2 either deletes cached report files or chains report
 * sending onto a pending task. Mode 3 writes the current session's user id and user metadata, and
 * mode 4 writes key/value metadata as JSON. Any other mode hands input and payload to
 * ReportTask.run.
 */
package app.db2;

import app.common.SessionCoordinator;
import app.crashreport.ActionHost;
import app.crashreport.CloseUtils;
import app.crashreport.CrashReportController;
import app.crashreport.FileStore;
import app.crashreport.MetadataStore;
import app.crashreport.ObjectPool;
import app.crashreport.PendingTask;
import app.crashreport.ReportTask;
import app.crashreport.ResultSource;
import app.crashreport.TaskResult;
import app.crashreport.UserMetadataJson;
import app.db4.QueryStatement;
import app.tasks.TaskResults;
import app.ui.pool.DataCollectionArbiter;
import app.ui2.ItemsFragment;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import ru.jalvebex.core.db.StationDatabase;

public final class CrashReportTask implements Callable<Object> {
    /**
     * Picks the branch in call; any value outside 0 to 4 goes to the default branch.
     */
    public final int mode;
    /**
     * What input and payload hold depends on mode: a list or query statement with a dao for 0 and
     * 1, an ActionHost and Boolean for 2, a controller for 3 and 4.
     */
    public final Object input;
    public final Object payload;

    public CrashReportTask(int mode, Object input, Object payload) {
        this.mode = mode;
        this.input = input;
        this.payload = payload;
    }

    /**
     * Takes its arguments in a different order from the other constructor and stores the dao as
     * payload, which is where modes 0 and 1 read it.
     */
    public CrashReportTask(StationDao dao, Object input, int mode) {
        this.mode = mode;
        this.payload = dao;
        this.input = input;
    }

    @Override
    public Object call() throws Exception {
        switch (this.mode) {
            case 0: {
                StationDao dao = (StationDao) this.payload;
                StationDatabase database = dao.database;
                // The transaction is marked successful only after insert returns, so if insert
                // throws, endTransaction ends it uncommitted and none of the list's rows are kept.
                database.beginTransaction();
                try {
                    dao.insertAdapter.insert((List) this.input);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            case 1: {
                StationDao dao = (StationDao) this.payload;
                Cursor cursor = com.bumptech.glide.d_2.o(dao.database, (QueryStatement) this.input);
                ArrayList list;
                try {
                    // The list is sized by the cursor's row count, then filled one station per row
                    // until moveToNext returns false; the cursor is closed in finally even if
                    // reading a row throws.
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(StationDao.readStation(dao, cursor));
                    }
                } finally {
                    cursor.close();
                }
                return list;
            }
            case 2: {
                ActionHost host = (ActionHost) this.input;
                CrashReportController controller = (CrashReportController) host.controller;
                // Unboxing this Boolean needs a non-null payload; false deletes the cached reports
                // and true sends them.
                Boolean send = (Boolean) this.payload;
                TaskResult result;
                if (!send) {
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        Log.v("FirebaseCrashlytics", "Deleting cached crash reports...", null);
                    }
                    File[] files = controller.storage.getDirectory().listFiles(CrashReportController.REPORT_FILE_FILTER);
                    // listFiles gives null when the directory can't be listed, so an empty array
                    // lets the loop below run zero times instead of failing.
                    if (files == null) {
                        files = new File[0];
                    }
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                    ArrayList reports = ((FileStore) controller.sessionCoordinator.fileStore).listReportFiles();
                    int size = reports.size();
                    for (int i = 0; i < size; i++) {
                        ((File) reports.get(i)).delete();
                    }
                    // Both the shared reportActionResult and the returned task complete with null
                    // once every deletion has been attempted.
                    controller.reportActionResult.setResult(null);
                    result = TaskResults.completed(null);
                } else {
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        Log.d("FirebaseCrashlytics", "Sending cached crash reports...", null);
                    }
                    boolean collectionEnabled = send;
                    DataCollectionArbiter arbiter = controller.dataCollectionArbiter;
                    if (!collectionEnabled) {
                        throw new IllegalStateException("An invalid data collection token was used.");
                    }
                    ((ResultSource) arbiter.dataCollectionResult).setResult(null);
                    // The arbiter's result is set first; then a mode 1 ActionHost carrying this
                    // task and the worker executor is handed to thenRun on host.task, and what
                    // thenRun returns is this mode's result.
                    Executor executor = (Executor) controller.worker.executor;
                    result = ((PendingTask) host.task).thenRun(executor, new ActionHost(1, this, executor));
                }
                return result;
            }
            case 3: {
                CrashReportController controller = (CrashReportController) this.input;
                String sessionId = controller.getCurrentSessionId();
                BufferedWriter writer = null;
                // With no open session nothing is written; this branch only logs, and call returns
                // null.
                if (sessionId == null) {
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        Log.d("FirebaseCrashlytics", "Tried to cache user data while no session was open.", null);
                    }
                } else {
                    SessionCoordinator coordinator = controller.sessionCoordinator;
                    String userId = (String) ((ObjectPool) coordinator.userData).value;
                    if (userId == null) {
                        if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                            Log.v("FirebaseCrashlytics", "Could not persist user ID; no user ID available", null);
                        }
                    } else {
                        // The user id goes to a file named user in a folder named by the session
                        // id under the file store's root; a write failure is logged, and the
                        // metadata below is still written.
                        File sessionDir = new File(((FileStore) coordinator.fileStore).rootDir, sessionId);
                        try {
                            FileStore.writeText(new File(sessionDir, "user"), userId);
                        } catch (IOException e) {
                            Log.w("FirebaseCrashlytics", "Could not persist user ID for session ".concat(sessionId), e);
                        }
                    }
                    File directory = controller.storage.getDirectory();
                    ObjectPool userData = (ObjectPool) this.payload;
                    // The name is the session id followed directly by user.meta, so session abc
                    // gives abcuser.meta in the storage directory.
                    File metadataFile = new File(directory, sessionId.concat("user.meta"));
                    try {
                        String json = new UserMetadataJson(userData).toString();
                        // The file is opened fresh, replacing any earlier content, and written as
                        // UTF-8; any exception in serializing or writing is only logged, so call
                        // still returns null.
                        writer = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(metadataFile), MetadataStore.UTF_8));
                        writer.write(json);
                        writer.flush();
                    } catch (Exception e) {
                        Log.e("FirebaseCrashlytics", "Error serializing user metadata.", e);
                    } finally {
                        // Runs on both paths; writer is still null here if opening the file threw.
                        CloseUtils.closeOrLog(writer, "Failed to close user metadata file.");
                    }
                }
                return null;
            }
            case 4: {
                CrashReportController controller = (CrashReportController) this.input;
                String sessionId = controller.getCurrentSessionId();
                File directory = controller.storage.getDirectory();
                Map keys = (Map) this.payload;
                File metadataFile = new File(directory, com.google.protobuf.a0_2.l(sessionId, "keys.meta"));
                Writer writer = null;
                try {
                    // The map is serialized through JSONObject and written as UTF-8, with the same
                    // handling as mode 3: failures are logged, not thrown.
                    String json = new JSONObject(keys).toString();
                    writer = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(metadataFile), MetadataStore.UTF_8));
                    writer.write(json);
                    writer.flush();
                } catch (Exception e) {
                    Log.e("FirebaseCrashlytics", "Error serializing key/value metadata.", e);
                } finally {
                    CloseUtils.closeOrLog(writer, "Failed to close key/value metadata file.");
                }
                return null;
            }
            default:
                // Other modes cast input to ReportTask and payload to ItemsFragment; an argument
                // of another type throws ClassCastException here.
                return ReportTask.run((ReportTask) this.input, (ItemsFragment) this.payload);
        }
    }
}
