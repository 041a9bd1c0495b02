package mapping

import app.db2.Station
import io.reactivex.rxjava3.functions.Function

/** Row-list mappers for the repository's observed queries. */
object Mappers {
    /** A by-key query's rows to its one station (the query matches at most one row). */
    @JvmField
    val DEFAULT: Function<List<Station>, Station> = Function { stations -> stations.first() }
}
