/*
 * Function object that tells whether a list has any elements; it serves as a stream filter.
 */
package app.db2

object IsNotEmptyFunction : Function1<List<*>, Boolean> {

  override fun invoke(list: List<*>): Boolean = list.isNotEmpty()
}
