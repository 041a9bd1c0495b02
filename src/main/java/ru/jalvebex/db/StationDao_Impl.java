/*
 * Stores and reads station rows in the stations table through Room, converting between table
 * columns and Station objects. The constructor prepares one insert adapter and six shared write
 * statements. Write methods run one of those statements inside a transaction on the calling
 * thread. Read methods bind a pooled RoomSQLiteQuery and wrap it in an RxJava Single, Maybe or
 * Flowable that queries only when subscribed. Every read maps cursor rows to Station the same way,
 * copying twelve named columns into setters, and the Flowable reads re-run whenever Room reports
 * that the stations table changed.
 */
package ru.jalvebex.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The unchecked suppression covers the raw EntityInsertionAdapter field, which insertAll hands a
 * List<Station> without generic checks.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class StationDao_Impl implements StationDao {
  // Every statement, query and transaction in this class goes through this database, and it also
  // supplies the table invalidation that the Flowable reads listen to.
  private final RoomDatabase __db;

  // Holds the twelve-column insert used by insertAll; for a list it binds and executes its one
  // compiled statement once per element.
  private final EntityInsertionAdapter __insertionAdapterOfStation;

  // A SharedSQLiteStatement reuses a single compiled statement while no one else holds it, and
  // compiles a throwaway one when it is already taken. Every acquire in this class is therefore
  // paired with a release in a finally block, so the cached statement is free again for the next
  // call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Shared statement for deleteRemoteList; its WHERE clause is the same predicate that remoteList
  // reads with.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRemoteList;

  // Shared statement for toggleFavorite, which flips the flag and also resets the sort value in
  // the same UPDATE.
  private final SharedSQLiteStatement __preparedStmtOfToggleFavorite;

  // Shared statement for updateSort; its first placeholder is the sort value and its second the
  // key.
  private final SharedSQLiteStatement __preparedStmtOfUpdateSort;

  // Shared statement for setTag; its first placeholder is the tag and its second the key.
  private final SharedSQLiteStatement __preparedStmtOfSetTag;

  // Shared statement for delete, removing the rows whose key equals the one bound value.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Compiles nothing yet: each createQuery only supplies SQL text, which the shared statement
  // compiles the first time acquire is called.
  public StationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStation = new EntityInsertionAdapter<Station>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint conflict throw instead of replacing or skipping the
        // row. The twelve column names here must stay in the same order as bind indexes 1 to 12
        // below, since binding is by position, not by name.
        return "INSERT OR ABORT INTO `stations`(`key`,`name`,`logo`,`meta`,`url`,`url_low`,`url_high`,`is_favorite`,`timestamp`,`position`,`tag`,`sort`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Station value) {
        // Each nullable string goes through bindNull when absent, because the SQLite binding API
        // rejects a null passed to bindString.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getLogo() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLogo());
        }
        if (value.getMeta() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMeta());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUrl());
        }
        if (value.getLow() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLow());
        }
        if (value.getHigh() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getHigh());
        }
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // reads below turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.isFavorite() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        // The timestamp is bound as a long, and the position and sort ints widen to long, since
        // bindLong is the only integer binder on the statement.
        stmt.bindLong(9, value.getTimestamp());
        stmt.bindLong(10, value.getPosition());
        // The tag is optional like the strings above; a null tag stays NULL in the row and reads
        // back as null.
        if (value.getTag() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTag());
        }
        stmt.bindLong(12, value.getSort());
      }
    };
    // The six shared statements below carry their parameters as ? placeholders, so keys and values
    // are bound at call time rather than pasted into the SQL text.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row, whatever its key prefix, unlike deleteRemoteList, which keeps keys
        // starting with a plus sign.
        final String _query = "DELETE FROM stations";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRemoteList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In LIKE, '%' matches any run of characters, so '+%' matches any key beginning with a
        // plus sign and those rows survive. A row with a NULL key also survives, because NULL NOT
        // LIKE '+%' yields NULL, which WHERE treats as false.
        final String _query = "DELETE FROM stations WHERE `key` NOT LIKE '+%'";
        return _query;
      }
    };
    this.__preparedStmtOfToggleFavorite = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flips the flag with NOT, so 0 becomes 1 and 1 becomes 0, and in both directions sets
        // sort to Integer.MAX_VALUE. Under the favorite orderings (sort ASC), a station just
        // toggled on therefore lands after every favorite that has a smaller sort value; for
        // example, favorites with sort 0 and 1 stay ahead of it.
        final String _query = "UPDATE stations SET is_favorite = NOT is_favorite, sort = 2147483647 WHERE `key` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSort = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bind order in updateSort must follow the placeholders: the sort value at index 1,
        // the key at index 2.
        final String _query = "UPDATE stations SET sort = ? WHERE `key` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetTag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // As with updateSort, the new value comes first and the key second, so setTag binds tag to
        // index 1 and key to index 2.
        final String _query = "UPDATE stations SET tag = ? WHERE `key` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Because `key` = NULL is never true in SQL, binding a null key through this statement
        // matches and deletes nothing.
        final String _query = "DELETE FROM stations WHERE `key` = ?";
        return _query;
      }
    };
  }

  // Inserts the whole list as one unit: if any row throws, for example on an ABORT conflict,
  // setTransactionSuccessful is skipped and endTransaction rolls back the rows already inserted
  // from this list. An empty list commits an empty transaction and changes nothing.
  @Override
  public void insertAll(final List<Station> list) {
    __db.beginTransaction();
    try {
      // The adapter binds each Station with the bind method above and executes the insert once per
      // element, in list order.
      __insertionAdapterOfStation.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when setTransactionSuccessful ran first; reaching it through
      // an exception rolls back instead.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction starts, and the release in finally runs
    // even when the delete throws, so the cached statement is never left held.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows affected, but the count is dropped here, so
      // callers cannot tell whether anything was removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // The transaction is closed before the statement is released, so the statement goes back for
      // reuse only after its work is committed or rolled back.
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Deletes exactly the rows that remoteList returns, since both use the same NOT LIKE '+%'
  // predicate; rows with a plus-prefixed key, or a NULL key, remain.
  @Override
  public void deleteRemoteList() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRemoteList.acquire();
    __db.beginTransaction();
    try {
      // Runs in its own transaction, so a failure leaves the table as it was and observers of the
      // Flowable reads see no partial deletion.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRemoteList.release(_stmt);
    }
  }

  // Calling this twice on the same key restores the flag but not the old sort value, which stays
  // at Integer.MAX_VALUE after either call. A key matching no row, including null, updates nothing
  // and raises no error.
  @Override
  public void toggleFavorite(final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfToggleFavorite.acquire();
    __db.beginTransaction();
    try {
      // Bind indexes are 1-based and follow the order of the ? marks in the SQL; this statement
      // has just one, the key.
      int _argIndex = 1;
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      // Only rows whose key equals the bound value change; with a unique key that is at most one
      // row.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfToggleFavorite.release(_stmt);
    }
  }

  // Gives one station an explicit sort value, which nextFavorite, previousFavorite, favorites and
  // favoriteList order by before position. For example, updateSort("k", 0) after a toggle moves
  // that favorite from the end of the favorite order back toward the front.
  @Override
  public void updateSort(final String key, final int sort) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSort.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Index 1 is the sort value, not the key, because the UPDATE names sort = ? before `key` =
      // ?; swapping these would bind the key text into the sort column.
      _stmt.bindLong(_argIndex, sort);
      _argIndex = 2;
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      // A key that matches no row leaves the table unchanged without raising anything.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSort.release(_stmt);
    }
  }

  // Sets or clears the tag of the station with the given key; a null tag stores NULL, and a null
  // key matches no row.
  @Override
  public void setTag(final String key, final String tag) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetTag.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null tag is bound as NULL so the column is cleared rather than set to any string.
      if (tag == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, tag);
      }
      // The key takes the second placeholder, matching the WHERE clause that follows SET in the
      // SQL.
      _argIndex = 2;
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetTag.release(_stmt);
    }
  }

  // Removes the row or rows with exactly this key; a null key removes nothing, since equality with
  // NULL is never true.
  @Override
  public void delete(final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      // The delete commits on its own here, so callers that remove several keys get one
      // transaction per call.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Unlike the Rx reads, this one runs the query right away on the calling thread and returns a
  // plain int.
  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM stations";
    // RoomSQLiteQuery.acquire takes a query from Room's pool sized for zero bind arguments;
    // release below returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row, even on an empty table, where it is 0; the else
      // branch is only a fallback for a cursor with no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and both happen in finally,
      // so a failed read leaks neither.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns stations whose name contains the text anywhere, ordered by position. Wildcard
  // characters in the argument stay active: searching "a_c" also matches "abc", because '_'
  // matches any single character and '%' any run. A null name makes the whole pattern NULL, so
  // nothing matches and the list is empty; an empty string gives '%%', which matches every
  // non-null name.
  @Override
  public Single<List<Station>> search(final String name) {
    // SQLite's LIKE ignores case for ASCII letters by default, so "rock" also matches "Classic
    // Rock".
    final String _sql = "SELECT * FROM stations WHERE name LIKE '%' || ? || '%' ORDER BY position";
    // The argument is bound now, when search is called, not at subscription; every subscription to
    // the returned Single reruns the same bound query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }

    // Single.fromCallable delays the query until subscription and runs it on whatever thread the
    // subscriber uses; an exception from call becomes the Single's error.
    return Single.fromCallable(new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Looking columns up by name makes the mapping independent of the column order of SELECT
          // *. A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which
          // fails the Single.
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          // The cursor's row count is only an initial capacity; no matching row gives an empty
          // list, not an error.
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row once, in the
          // ORDER BY position order.
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            // Any nonzero stored value reads back as true, the reverse of the 1 or 0 that
            // insertAll writes.
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          // The list holds newly built Station objects; changing them does not touch the table
          // until a write method is called.
          return _result;
        } finally {
          // Closing in finally releases the cursor even when a getter or setter above throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back to RoomSQLiteQuery only when this callable becomes
        // unreachable and is finalized, not after each run. That keeps the bound arguments alive
        // for every later subscription to the same Single.
        _statement.release();
      }
    });
  }

  // One-shot snapshot of the whole table ordered by position; stationList runs the same SQL but
  // keeps emitting after changes.
  @Override
  public Single<List<Station>> all() {
    // Rows sharing a position come back in an order the ORDER BY does not fix.
    final String _sql = "SELECT * FROM stations ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Row mapping matches search; only the SQL and the zero bind arguments differ.
    return Single.fromCallable(new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          // An empty table yields an empty list rather than an error.
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reads the rows whose key does not begin with '+', the same set that deleteRemoteList would
  // remove. Rows with a NULL key are left out here too, since NOT LIKE against NULL is not true.
  @Override
  public Single<List<Station>> remoteList() {
    // Sorting by position keeps this list in the same order as all, just without the plus-prefixed
    // rows.
    final String _sql = "SELECT * FROM stations WHERE `key` NOT LIKE '+%' ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live version of all: it emits the full ordered list on subscription and again after each
  // committed change to the stations table.
  @Override
  public Flowable<List<Station>> stationList() {
    // Same SQL as all, so a maintainer changing one ordering must decide whether the other should
    // change too.
    final String _sql = "SELECT * FROM stations ORDER BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom.createFlowable reruns call whenever Room's invalidation tracker reports a change to
    // any of the named tables. Listing only "stations" means changes to other tables do not
    // trigger a refresh, and each refresh reloads the whole table.
    return RxRoom.createFlowable(__db, new String[]{"stations"}, new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live list with favorites first, each group by position. For stations A(position 1, not
  // favorite), B(2, favorite) and C(3, favorite), it emits B, C, A.
  @Override
  public Flowable<List<Station>> list() {
    // is_favorite DESC puts the rows stored as 1 ahead of those stored as 0; sort is ignored here,
    // unlike the favorite-only queries.
    final String _sql = "SELECT * FROM stations ORDER BY is_favorite DESC, position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-emits after any committed write to stations, so toggleFavorite moves a row between the
    // two groups on the next emission.
    return RxRoom.createFlowable(__db, new String[]{"stations"}, new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot list of favorites ordered by sort, then by position. For favorites A(sort 0, position
  // 7), B(sort 0, position 3) and C(sort Integer.MAX_VALUE, position 1), the order is B, A, C: the
  // just-toggled C goes last despite its low position.
  @Override
  public Single<List<Station>> favorites() {
    // Matches the ordering that nextFavorite, previousFavorite, firstFavorite and lastFavorite
    // step through, so stepping through favorites follows this list.
    final String _sql = "SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // With no favorites the Single succeeds with an empty list instead of failing.
    return Single.fromCallable(new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live version of favorites with the same SQL; it emits again after any committed change to
  // stations, including toggles and updateSort calls.
  @Override
  public Flowable<List<Station>> favoriteList() {
    // Ordering by sort first means updateSort changes a favorite's place here and in the stepping
    // queries, while position only breaks ties.
    final String _sql = "SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Unchanged rows are reloaded too, since the tracker reports changes per table, not per row.
    return RxRoom.createFlowable(__db, new String[]{"stations"}, new Callable<List<Station>>() {
      @Override
      public List<Station> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final List<Station> _result = new ArrayList<Station>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Station _item;
            _item = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _item.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _item.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _item.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _item.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _item.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _item.setSort(_tmpSort);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up a station by key; the Maybe succeeds with the station, or completes with no value
  // when nothing matches, including for a null key.
  @Override
  public Maybe<Station> findByKey(final String key) {
    // The key is bound as a parameter, so any characters in it are compared literally, unlike the
    // LIKE pattern in search.
    final String _sql = "SELECT * FROM stations WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }

    // Maybe.fromCallable turns a null return from call into an empty completion rather than an
    // error.
    return Maybe.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          // Only the row the cursor puts first is mapped; with duplicate keys the others are
          // ignored.
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            // Null here signals "no such key" to the Maybe rather than being an error.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Live lookup by key that re-emits the station after each committed change to the stations
  // table. When the key matches nothing, call returns null, and RxRoom's flowable skips that
  // result instead of emitting it. After delete removes the row, observers therefore get no new
  // item and keep the last one they saw.
  @Override
  public Flowable<Station> flowByKey(final String key) {
    // Same SQL and binding as findByKey; the difference lies only in how the result is delivered.
    final String _sql = "SELECT * FROM stations WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }

    // Any write to stations reruns this lookup, even one that touched a different key, so an
    // identical Station can be emitted again.
    return RxRoom.createFlowable(__db, new String[]{"stations"}, new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            // A missing row yields null, which the flowable filters out rather than passing on.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds the station with the smallest position strictly greater than the given one. With
  // positions 1, 2, 2, 3, next(2) returns the row at 3 and skips the second row at 2. From the
  // last position there is no row and the Single fails; the query never wraps around to first.
  @Override
  public Single<Station> next(final int position) {
    // LIMIT 1 after ORDER BY position ASC picks the nearest higher position, not just any higher
    // one.
    final String _sql = "SELECT * FROM stations WHERE position > ? ORDER BY position ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The position is an int widened to long for bindLong.
    _statement.bindLong(_argIndex, position);

    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so an empty result becomes an EmptyResultSetException error
          // that includes the SQL text. Callers detect the end of the list through onError, not
          // through a value.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Mirror of next: the largest position strictly below the given one. With positions 1, 3, 5,
  // previous(4) returns 3, and previous(1) fails with EmptyResultSetException because nothing lies
  // below.
  @Override
  public Single<Station> previous(final int position) {
    // DESC with LIMIT 1 picks the nearest lower position rather than the lowest overall.
    final String _sql = "SELECT * FROM stations WHERE position < ? ORDER BY position DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, position);

    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          // Reaching the start of the list surfaces as this error, the same as next at the end.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Steps forward through favorites in (sort, position) order, as favorites lists them. With
  // favorites A(sort 0, position 5), B(sort 0, position 9) and C(sort 1, position 2), calling with
  // A's position 5 and sort 0 matches B (same sort, later position) and C (higher sort); the
  // ordering picks B. From B it returns C, and from C nothing qualifies, so the Single fails with
  // EmptyResultSetException.
  @Override
  public Single<Station> nextFavorite(final int position, final int sort) {
    // The OR compares whole (sort, position) pairs: a row qualifies when its sort is higher, or
    // its sort is equal and its position higher. Comparing only position would ignore a station's
    // sort value.
    final String _sql = "SELECT * FROM stations WHERE (sort > ? OR (sort = ? AND position > ?)) AND is_favorite = 1 ORDER BY sort ASC, position ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // sort fills two separate placeholders, so it is bound twice. The bind order follows the ?
    // marks (sort, sort, position), not the method's parameter order (position, sort).
    _statement.bindLong(_argIndex, sort);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 3;
    // The third placeholder is the position, compared only among rows whose sort equals the given
    // one.
    _statement.bindLong(_argIndex, position);

    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          // An empty result here means the given pair was the last favorite, or that no favorite
          // exists.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Steps backward through favorites in the order that favorites lists them. With A(sort 0,
  // position 5), B(sort 0, position 9) and C(sort 1, position 2), calling from C (position 2, sort
  // 1) finds B, the largest pair below (1, 2). From A the Single fails, because no pair is
  // smaller.
  @Override
  public Single<Station> previousFavorite(final int position, final int sort) {
    // Both ORDER BY keys run DESC so that LIMIT 1 yields the pair immediately before the given
    // one, not the smallest favorite.
    final String _sql = "SELECT * FROM stations WHERE (sort < ? OR (sort = ? AND position < ?)) AND is_favorite = 1 ORDER BY sort DESC, position DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Like nextFavorite, sort fills placeholders 1 and 2 and position fills 3.
    _statement.bindLong(_argIndex, sort);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 3;
    _statement.bindLong(_argIndex, position);

    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the station with the lowest position, or fails with EmptyResultSetException when the
  // table is empty; rows that tie on the lowest position are picked in no fixed order.
  @Override
  public Single<Station> first() {
    // Uses the same position order as all and next, so first followed by repeated next calls walks
    // the list, apart from rows sharing a position.
    final String _sql = "SELECT * FROM stations ORDER BY position ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          // An empty table is the only case that reaches this error, since the query has no WHERE
          // clause.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the station with the highest position, failing with EmptyResultSetException on an
  // empty table; it is the starting point for walking backward with previous.
  @Override
  public Single<Station> last() {
    // DESC with LIMIT 1 selects the maximum position without reading the rest of the table into
    // the result.
    final String _sql = "SELECT * FROM stations ORDER BY position DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the favorite with the smallest (sort, position) pair, the head of the favorites order,
  // or fails when no station is a favorite.
  @Override
  public Single<Station> firstFavorite() {
    // Same WHERE clause and ordering as favorites, so this equals the first element of that list
    // whenever the list is not empty.
    final String _sql = "SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the favorite with the largest (sort, position) pair. Because toggleFavorite sets sort
  // to Integer.MAX_VALUE, a favorite toggled on and not re-sorted is picked here, with ties at
  // that value going to the highest position.
  @Override
  public Single<Station> lastFavorite() {
    // Ordering both keys DESC makes this the last element of the favorites order, the point where
    // previousFavorite walks begin.
    final String _sql = "SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort DESC, position DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<Station>() {
      @Override
      public Station call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfLogo = _cursor.getColumnIndexOrThrow("logo");
          final int _cursorIndexOfMeta = _cursor.getColumnIndexOrThrow("meta");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfLow = _cursor.getColumnIndexOrThrow("url_low");
          final int _cursorIndexOfHigh = _cursor.getColumnIndexOrThrow("url_high");
          final int _cursorIndexOfIsFavorite = _cursor.getColumnIndexOrThrow("is_favorite");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow("position");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
          final int _cursorIndexOfSort = _cursor.getColumnIndexOrThrow("sort");
          final Station _result;
          if(_cursor.moveToFirst()) {
            _result = new Station();
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            _result.setKey(_tmpKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpLogo;
            _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            _result.setLogo(_tmpLogo);
            final String _tmpMeta;
            _tmpMeta = _cursor.getString(_cursorIndexOfMeta);
            _result.setMeta(_tmpMeta);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpLow;
            _tmpLow = _cursor.getString(_cursorIndexOfLow);
            _result.setLow(_tmpLow);
            final String _tmpHigh;
            _tmpHigh = _cursor.getString(_cursorIndexOfHigh);
            _result.setHigh(_tmpHigh);
            final boolean _tmpIsFavorite;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFavorite);
            _tmpIsFavorite = _tmp != 0;
            _result.setFavorite(_tmpIsFavorite);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _result.setTimestamp(_tmpTimestamp);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _result.setPosition(_tmpPosition);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final int _tmpSort;
            _tmpSort = _cursor.getInt(_cursorIndexOfSort);
            _result.setSort(_tmpSort);
          } else {
            _result = null;
          }
          // With no favorites the query returns no row and the Single fails with
          // EmptyResultSetException, just as firstFavorite does.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
