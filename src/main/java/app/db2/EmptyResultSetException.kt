package app.db2

/** A query that must give a value (a count) found no row. */
class EmptyResultSetException(message: String) : RuntimeException(message)
