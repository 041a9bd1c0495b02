/*
 * Per-kind string function: kinds 0 to 2 return a Boolean case-insensitive match against one fixed
 * keyword, while any other kind returns a SQL LIKE fragment, e.g. O'Neil gives (name LIKE
 * '%O''Neil%'). The companion keeps one shared instance per kind, and callers must cast the Any
 * result.
 */
package app.jalvebex.media

class KeywordMatcher(private val temp: Int) : Function1<String, Any> {
    override fun invoke(keyword: String): Any {
        return when(temp) {
            0 -> keyword.equals("radio", ignoreCase = true)
            1 -> keyword.equals("радио", ignoreCase = true)
            2 -> keyword.equals("fm", ignoreCase = true)
            // single quotes are doubled so the keyword stays inside the SQL string literal
            else -> "(name LIKE '%" + keyword.replace("'", "''") + "%')"
        }
    }

    companion object {
        val nameLikeClause = KeywordMatcher(3)
        val radioKeyword = KeywordMatcher(0)
        val russianRadioKeyword = KeywordMatcher(1)
        val fmKeyword = KeywordMatcher(2)
    }
}
