/*
 * Declares the queries Room generates for the stations table, returning RxJava types so reads run
 * off the caller's thread. Two orderings exist: the full list by position, and favorites by sort
 * then position. The first, last, next and previous queries follow those orderings and are used by
 * the database's navigation helpers, while keys starting with "+" are kept out of the remote-list
 * queries.
 */
package ru.jalvebex.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface StationDao {

    /**
     * Plain insert with no conflict strategy given, so a duplicate key makes the insert fail.
     */
    @Insert
    void insertAll(List<Station> stations);

    @Query("SELECT * FROM stations ORDER BY position")
    Single<List<Station>> all();

    @Query("SELECT * FROM stations ORDER BY position")
    Flowable<List<Station>> stationList();

    /**
     * Puts favorites ahead of the rest, each group in position order.
     */
    @Query("SELECT * FROM stations ORDER BY is_favorite DESC, position")
    Flowable<List<Station>> list();

    @Query("SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC")
    Flowable<List<Station>> favoriteList();

    @Query("SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC")
    Single<List<Station>> favorites();

    /**
     * A Room Single with no matching row signals an error rather than emitting null, so an empty
     * favorites list fails here.
     */
    @Query("SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort ASC, position ASC LIMIT 1")
    Single<Station> firstFavorite();

    @Query("SELECT * FROM stations ORDER BY position ASC LIMIT 1")
    Single<Station> first();

    @Query("SELECT * FROM stations ORDER BY position DESC LIMIT 1")
    Single<Station> last();

    @Query("SELECT * FROM stations WHERE is_favorite = 1 ORDER BY sort DESC, position DESC LIMIT 1")
    Single<Station> lastFavorite();

    /**
     * Compares the (sort, position) pair: from sort 2, position 7 it returns the lowest row with
     * sort above 2, or sort 2 and position above 7. There is no wrap-around, so the last favorite
     * has no next row.
     */
    @Query("SELECT * FROM stations WHERE (sort > :sort OR (sort = :sort AND position > :position)) AND is_favorite = 1 ORDER BY sort ASC, position ASC LIMIT 1")
    Single<Station> nextFavorite(int position, int sort);

    /**
     * Position alone decides order; from the highest position no row matches.
     */
    @Query("SELECT * FROM stations WHERE position > :position ORDER BY position ASC LIMIT 1")
    Single<Station> next(int position);

    /**
     * Mirror of nextFavorite, taking the highest (sort, position) pair below the current one.
     */
    @Query("SELECT * FROM stations WHERE (sort < :sort OR (sort = :sort AND position < :position)) AND is_favorite = 1 ORDER BY sort DESC, position DESC LIMIT 1")
    Single<Station> previousFavorite(int position, int sort);

    @Query("SELECT * FROM stations WHERE position < :position ORDER BY position DESC LIMIT 1")
    Single<Station> previous(int position);

    /**
     * The query is wrapped in wildcards, so "rock" matches any name containing it; a "%" or "_"
     * typed by the user also acts as a wildcard.
     */
    @Query("SELECT * FROM stations WHERE name LIKE '%' || :query || '%' ORDER BY position")
    Single<List<Station>> search(String query);

    /**
     * Rows whose key starts with "+" are excluded here and kept by deleteRemoteList.
     */
    @Query("SELECT * FROM stations WHERE `key` NOT LIKE '+%' ORDER BY position")
    Single<List<Station>> remoteList();

    /**
     * Maybe completes empty when no row has the key.
     */
    @Query("SELECT * FROM stations WHERE `key` = :key")
    Maybe<Station> findByKey(String key);

    @Query("SELECT * FROM stations WHERE `key` = :key")
    Flowable<Station> flowByKey(String key);

    @Query("DELETE FROM stations")
    void deleteAll();

    @Query("DELETE FROM stations WHERE `key` NOT LIKE '+%'")
    void deleteRemoteList();

    @Query("DELETE FROM stations WHERE `key` = :key")
    void delete(String key);

    @Query("SELECT COUNT(*) FROM stations")
    int getCount();

    /**
     * Flips the favorite flag and resets sort to the largest int, so a newly starred station lands
     * after the explicitly sorted favorites, among which position breaks ties.
     */
    @Query("UPDATE stations SET is_favorite = NOT is_favorite, sort = " + Integer.MAX_VALUE + " WHERE `key` = :key")
    void toggleFavorite(String key);

    @Query("UPDATE stations SET sort = :sort WHERE `key` = :key")
    void updateSort(String key, int sort);

    @Query("UPDATE stations SET tag = :tag WHERE `key` = :key")
    void setTag(String key, String tag);
}
