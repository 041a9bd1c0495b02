/*
 * Runs the dao's shared updateTagStatement once inside a transaction, binding name to parameter 1
 * and id to parameter 2, and returns null.
 */
package app.db2;

import java.util.concurrent.Callable;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import ru.jalvebex.core.db.StationDatabase;

public final class StationFieldUpdateTask implements Callable {
    public final StationDao dao;
    public final String name;
    public final String id;

    public StationFieldUpdateTask(StationDao dao, String name, String id) {
        this.dao = dao;
        this.name = name;
        this.id = id;
    }

    @Override
    public Object call() {
        StationDao dao = this.dao;
        SharedSQLiteStatement statement = dao.updateTagStatement;
        StationDatabase database = dao.database;
        SupportSQLiteStatement stmt = statement.acquire();
        // A null name is bound as SQL NULL with bindNull, since bindString does not accept null.
        if (this.name == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, this.name);
        }

        stmt.bindString(2, this.id);
        try {
            database.beginTransaction();

            try {
                stmt.execute();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            // Releasing in the outer finally returns the shared statement even when execute or the
            // transaction throws, so later acquires can reuse it.
            statement.release(stmt);
        }

        return null;
    }
}
