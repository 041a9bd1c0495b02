/*
 * Builds an ordinary SQLiteCursor for each query, first handing the compiled query either to a
 * callback, wrapped as SQLiteProgramWrapper, or to ScrollLambda.bindArgs with an argument array;
 * kind picks which.
 */
package app.db

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQuery
import util.ScrollLambda
import java.io.Serializable

class QueryCursorFactory(
  val kind: Int,
  val payload: Serializable,
) : SQLiteDatabase.CursorFactory {

  override fun newCursor(
    db: SQLiteDatabase?,
    masterQuery: SQLiteCursorDriver?,
    editTable: String?,
    program: SQLiteQuery?
  ): Cursor = when (kind) {
    // Throws NullPointerException when no query object is passed in.
    KIND_WRAP_PROGRAM -> {
      (payload as CallbackLambda).callback.onQuery(SQLiteProgramWrapper(program!!))
      SQLiteCursor(masterQuery, editTable, program)
    }
    else -> {
      // Any kind other than 0 expects payload to be an argument array.
      @Suppress("UNCHECKED_CAST")
      ScrollLambda.bindArgs(program, payload as Array<Any?>)
      SQLiteCursor(masterQuery, editTable, program)
    }
  }

  companion object {
    const val KIND_WRAP_PROGRAM = 0
  }
}
