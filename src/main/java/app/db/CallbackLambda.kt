/*
 * Wraps a Callback so QueryCursorFactory can carry it as its payload.
 */
package app.db

import android.database.Cursor
import kotlin.jvm.internal.Lambda
import sqlite.Callback

class CallbackLambda(
  val callback: Callback,
) : Lambda<Cursor>(4), Function<Cursor>
