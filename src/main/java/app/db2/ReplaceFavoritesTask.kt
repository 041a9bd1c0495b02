/*
 * Action that writes key-and-sort pairs through StationDaoUtils.updateSorts inside one database
 * transaction. If the update throws, the change is rolled back.
 */
package app.db2

import io.reactivex.rxjava3.functions.Action

class ReplaceFavoritesTask(
  val repository: StationRepository,
  val stations: ArrayList<Pair<String, Int>>
) : Action {

  override fun run() {
    val db = repository.database
    val database = db.database
    database.beginTransaction()
    try {
      StationDaoUtils.updateSorts(db, stations)
      database.setTransactionSuccessful()
    } finally {
      database.endTransaction()
    }
  }
}
