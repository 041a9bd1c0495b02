/*
 * Returns a list's only station; single() throws unless exactly one is present.
 */
package app.db2

object SingleStationFunction : Function1<List<Station>, Station> {

  override fun invoke(list: List<Station>): Station = list.single()
}
