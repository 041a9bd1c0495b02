package app.db2;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * A migration of the station database from version first to second. The selector constructor
 * always makes second one above first.
 */
public final class RangePair extends Migration {
    public int selector;
    public final int first;
    public final int second;

    public RangePair(int selector) {
        // firstFor has no side effects, so both calls agree: selector 3 gives 4 and 5, and
        // selector 9 gives 1 and 2.
        this(firstFor(selector), firstFor(selector) + 1);
        // Only this constructor sets selector; the two-int constructor leaves it 0.
        this.selector = selector;
    }

    public RangePair(int first, int second) {
        super(first, second);
        this.first = first;
        this.second = second;
    }

    /**
     * Selector 0 moves the schema from version 1 to 2, and so on up to selector 5, from 6 to 7.
     * The SQL of 1 to 6 is the old ru.jalvebex.db.Database's; 6 to 7 adds the extra-low URL and
     * the name index that version 7's schema holds.
     */
    @Override
    public void migrate(SupportSQLiteDatabase database) {
        switch (selector) {
            case 0: {
                database.execSQL("ALTER TABLE stations ADD COLUMN position INTEGER NOT NULL DEFAULT 0");
                break;
            }
            case 1: {
                database.execSQL("ALTER TABLE stations ADD COLUMN tag TEXT");
                database.execSQL("ALTER TABLE stations ADD COLUMN url_low TEXT");
                break;
            }
            case 2: {
                database.execSQL("ALTER TABLE stations ADD COLUMN meta TEXT");
                break;
            }
            case 3: {
                // Existing rows get sort = Integer.MAX_VALUE, the same value toggleFavorite writes, so
                // they order after favorites that were given an explicit sort.
                database.execSQL("ALTER TABLE stations ADD COLUMN sort INTEGER NOT NULL DEFAULT " + Integer.MAX_VALUE);
                break;
            }
            case 4: {
                database.execSQL("ALTER TABLE stations ADD COLUMN url_high TEXT");
                break;
            }
            case 5: {
                database.execSQL("ALTER TABLE stations ADD COLUMN url_extra_low TEXT");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_stations_name` ON `stations` (`name`)");
                break;
            }
        }
    }

    // Selectors 1 to 5 start one above themselves; any other selector starts at 1.
    private static int firstFor(int selector) {
        switch (selector) {
            case 1: {
                return 2;
            }
            case 2: {
                return 3;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 6;
            }
        }

        return 1;
    }
}
