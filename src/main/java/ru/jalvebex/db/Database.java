/*
 * Declares the Room database with a single stations table at schema version 6 and keeps one
 * process-wide instance. `initialize` must run before `instance`, `stations` or the navigation
 * helpers, since those read the static field, which is null until then. The navigation helpers
 * pick either the favorites ordering or the full-list ordering from the starred-selection setting,
 * so stepping forward and back stays within the list the user is viewing.
 */
package ru.jalvebex.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import io.reactivex.Single;

import ru.jalvebex.util.Settings;

@android.arch.persistence.room.Database(entities = {Station.class}, version = 6)
public abstract class Database extends RoomDatabase {

    private static final String NAME = "database";

    // Each migration adds columns for one version step; Room chains them, so a version-1 file
    // reaches 6 by running all five in order.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE stations ADD COLUMN position INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE stations ADD COLUMN tag TEXT");
            database.execSQL("ALTER TABLE stations ADD COLUMN url_low TEXT");
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE stations ADD COLUMN meta TEXT");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // New rows get the largest int as sort, which places them after every explicitly
            // sorted favorite; `toggleFavorite` uses the same value.
            database.execSQL("ALTER TABLE stations ADD COLUMN sort INTEGER NOT NULL DEFAULT " + Integer.MAX_VALUE);
        }
    };

    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE stations ADD COLUMN url_high TEXT");
        }
    };

    // Written only by `initialize`; calling it again replaces the instance without closing the
    // previous one.
    private static Database instance;

    public static Database instance() {
        return instance;
    }

    // The application context is used so the database does not hold on to an activity.
    public static void initialize(@NonNull Context context) {
        instance = Room.databaseBuilder(context.getApplicationContext(), Database.class, NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .build();
    }

    public static StationDao stations() {
        return instance().stationDao();
    }

    public static Single<Station> firstInList() {
        return Settings.isStarredSelected() ? stations().firstFavorite() : stations().first();
    }

    public static Single<Station> lastInList() {
        return Settings.isStarredSelected() ? stations().lastFavorite() : stations().last();
    }

    // Favorites are ordered by sort then position, so both values of the current station are
    // passed; the full list needs only position.
    public static Single<Station> nextInList(@NonNull Station currentStation) {
        return Settings.isStarredSelected() ? stations().nextFavorite(currentStation.getPosition(), currentStation.getSort()) : stations().next(currentStation.getPosition());
    }

    public static Single<Station> previousInList(@NonNull Station currentStation) {
        return Settings.isStarredSelected() ? stations().previousFavorite(currentStation.getPosition(), currentStation.getSort()) : stations().previous(currentStation.getPosition());
    }

    abstract StationDao stationDao();
}
