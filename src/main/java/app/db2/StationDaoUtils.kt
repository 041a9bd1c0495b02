/*
 * Runs multi-step station writes on StationDao's shared statements. The two replace helpers first
 * delete one class of stations, chosen by key prefix, in a transaction of their own, then call
 * replaceAll, which inserts the new list in a second transaction; if that insert fails, the delete
 * is already committed. updateSorts binds and runs the sort update once per pair, and urlForTag
 * picks a station URL by QualityOptions ordinal.
 */
package app.db2

import java.util.ArrayList

object StationDaoUtils {

    @JvmField
    val typeZero = RangePair(0)

    @JvmField
    val typeOne = RangePair(1)

    @JvmField
    val typeTwo = RangePair(2)

    @JvmField
    val typeThree = RangePair(3)

    @JvmField
    val typeFour = RangePair(4)

    @JvmField
    val typeFive = RangePair(5)

    /**
     * Removes only reserved stations (key starting with + or *) and then inserts customList; other
     * stations stay.
     */
    @JvmStatic
    fun replaceCustomStations(dao: StationDao, customList: List<Station>) {
        val db = dao.database
        db.assertAccessAllowed()
        val stmtObj = dao.deleteSpecialStatement
        val sqliteStmt = stmtObj.acquire()
        try {
            db.beginTransaction()
            try {
                // The statement is acquired before the transaction begins and is released in the
                // outer finally, so it goes back to the shared statement even if beginTransaction
                // throws.
                sqliteStmt.executeUpdateDelete()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            stmtObj.release(sqliteStmt)
        }
        dao.replaceAll(customList)
    }

    @JvmStatic
    fun replaceRemoteStations(dao: StationDao, remoteList: List<Station>) {
        val db = dao.database
        db.assertAccessAllowed()
        val stmtObj = dao.deleteNonSpecialStatement
        val sqliteStmt = stmtObj.acquire()
        try {
            db.beginTransaction()
            try {
                sqliteStmt.executeUpdateDelete()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            stmtObj.release(sqliteStmt)
        }
        dao.replaceAll(remoteList)
    }

    /**
     * Each element must be a Pair of a String key and a Number; anything else throws
     * ClassCastException. Numbers truncate: 3.9 becomes 3. Each pair has its own transaction, so a
     * failure midway keeps earlier updates.
     */
    @JvmStatic
    fun updateSorts(dao: StationDao, list: ArrayList<*>) {
        val size = list.size
        for (i in 0 until size) {
            val item = list.get(i)
            val pair = item as Pair<*, *>
            val key = pair.first as String
            val value = (pair.second as Number).toInt()

            val db = dao.database
            db.assertAccessAllowed()
            val stmtObj = dao.updateSortStatement
            val sqliteStmt = stmtObj.acquire()
            // Placeholder 1 is the new sort and 2 the key, as in kind 5's SQL; rebinding on each
            // pass overwrites the previous pair.
            sqliteStmt.bindLong(1, value.toLong())
            sqliteStmt.bindString(2, key)
            try {
                db.beginTransaction()
                try {
                    sqliteStmt.executeUpdateDelete()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } finally {
                stmtObj.release(sqliteStmt)
            }
        }
    }

    @JvmStatic
    fun urlForTag(station: Station, tag: QualityOptions): String? {
        return when (tag.ordinal) {
            0 -> station.urlExtraLow
            1 -> station.urlLow
            2 -> station.url
            3 -> station.urlHigh
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
