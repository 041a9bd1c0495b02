/*
 * Updates station data through the dao's shared updateUrlsStatement as one transaction and returns
 * null.
 */
package app.db2;

import java.util.concurrent.Callable;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import ru.jalvebex.core.db.StationDatabase;

/**
 * Runs updateUrlsStatement (name, logo, url by key) with the four texts bound to parameters 1
 * to 4 in field order.
 * Reordering the binds changes which value lands in which parameter.
 */
public final class StationMetadataUpdateTask implements Callable {
    public final StationDao dao;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final String fourthText;

    public StationMetadataUpdateTask(StationDao dao, String firstText, String secondText, String thirdText,
            String fourthText) {
        this.dao = dao;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
    }

    @Override
    public Object call() {
        SharedSQLiteStatement statement = this.dao.updateUrlsStatement;
        StationDatabase database = this.dao.database;
        SupportSQLiteStatement object = statement.acquire();
        // All four values go through bindString, so each text must be non-null.
        object.bindString(1, this.firstText);
        object.bindString(2, this.secondText);
        object.bindString(3, this.thirdText);
        object.bindString(4, this.fourthText);
        try {
            database.beginTransaction();
            try {
                object.execute();

                // Marked successful only after execute returns, so a failing update leaves the
                // transaction to end uncommitted.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {

            // The statement goes back to the shared statement after every attempt, success or
            // failure, which lets the next task acquire it again.
            statement.release(object);
        }

        return null;
    }
}
