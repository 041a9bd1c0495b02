/*
 * Defers creating the framework open helper until writableDatabase first needs it, using a lazy
 * ProviderLambda initializer that copies the remembered write-ahead-logging flag into the new
 * helper.
 */
package app.db

import android.content.Context
import helper.OpenHelperCallback
import sqlite.SqlOpenHelper

class LazyOpenHelper(
  val context: Context?,
  val name: String?,
  val callback: OpenHelperCallback,
) : SqlOpenHelper {

  val helper = lazy(ProviderLambda(this, ProviderLambda.KIND_OPEN_HELPER))
  var writeAheadLogging = false

  override val writableDatabase: FrameworkDatabase
    get() = (helper.value as FrameworkOpenHelper).supportDatabase(true)

  override fun close() {
    // Skips closing when no helper was built, so close never creates one.
    if (helper.isInitialized()) {
      (helper.value as FrameworkOpenHelper).close()
    }
  }

  override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
    if (helper.isInitialized()) {
      (helper.value as FrameworkOpenHelper).setWriteAheadLoggingEnabled(enabled)
    }
    writeAheadLogging = enabled
  }
}
