/*
 * Adapts an Android SQLiteProgram to the SqlProgram interface by forwarding each bind call and
 * close unchanged; the overrides are final, so subclasses cannot alter the forwarding. Bind
 * indexes follow SQLite's one-based numbering.
 */
package app.db

import android.database.sqlite.SQLiteProgram
import sqlite.SqlProgram

open class SQLiteProgramWrapper(
  val program: SQLiteProgram,
) : SqlProgram {

  final override fun bindString(index: Int, value: String) = program.bindString(index, value)

  final override fun close() = program.close()

  final override fun bindNull(index: Int) = program.bindNull(index)

  final override fun bindDouble(index: Int, value: Double) = program.bindDouble(index, value)

  final override fun bindLong(index: Int, value: Long) = program.bindLong(index, value)

  final override fun bindBlob(index: Int, value: ByteArray?) = program.bindBlob(index, value)
}
