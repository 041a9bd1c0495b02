/*
 * Runnable that replaces either the remote or the custom station set through StationDaoUtils,
 * inside a single database transaction. An exception in the write skips setTransactionSuccessful,
 * so endTransaction rolls the whole replacement back.
 */
package app.db2

class StationListWriter(
  val repository: StationRepository,
  val stations: List<Station>,
  val mode: Int
) : Runnable {

  // Mode 0 replaces the remote stations, any other mode the custom ones.
  override fun run() = when (mode) {
    0 -> {
      val db = repository.database
      val database = db.database
      database.beginTransaction()
      try {
        StationDaoUtils.replaceRemoteStations(db, stations)
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    }
    else -> {
      val db = repository.database
      val database = db.database
      database.beginTransaction()
      try {
        StationDaoUtils.replaceCustomStations(db, stations)
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
    }
  }
}
