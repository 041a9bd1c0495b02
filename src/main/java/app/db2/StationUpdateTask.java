/*
 * Runs one single-parameter statement of the dao for a station key: mode 0 runs
 * deleteByKeyStatement, and every other mode runs toggleFavoriteStatement. Both branches bind the
 * key to parameter 1 and execute inside a transaction that is marked successful only after execute
 * returns. Each releases the shared statement in an outer finally and returns null.
 */
package app.db2;

import java.util.concurrent.Callable;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import ru.jalvebex.core.db.StationDatabase;

public final class StationUpdateTask implements Callable<Object> {
    /**
     * Only 0 is checked; any other value, such as 1 or -1, takes the toggleFavoriteStatement
     * branch.
     */
    public final int mode;
    public final StationDao dao;
    public final String stationKey;

    public StationUpdateTask(StationDao dao, String stationKey, int mode) {
        this.mode = mode;
        this.dao = dao;
        this.stationKey = stationKey;
    }

    @Override
    public Object call() {
        switch (this.mode) {
            case 0: {
                StationDao dao = this.dao;
                SharedSQLiteStatement statement = dao.deleteByKeyStatement;
                StationDatabase database = dao.database;
                SupportSQLiteStatement stmt = statement.acquire();
                // The key goes through bindString, so it must be non-null here and in the other
                // branch.
                stmt.bindString(1, stationKey);
                try {
                    database.beginTransaction();
                    try {
                        stmt.execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    statement.release(stmt);
                }
                break;
            }
            default: {
                StationDao dao = this.dao;
                SharedSQLiteStatement statement = dao.toggleFavoriteStatement;
                StationDatabase database = dao.database;
                SupportSQLiteStatement stmt = statement.acquire();
                stmt.bindString(1, stationKey);
                try {
                    database.beginTransaction();
                    try {
                        stmt.execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    statement.release(stmt);
                }
                break;
            }
        }
        return null;
    }
}
