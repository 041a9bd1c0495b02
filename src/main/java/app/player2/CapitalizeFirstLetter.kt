/*
 * Turns a word into its first character in upper case, dropping the rest; an empty word throws.
 */
package app.player2

object CapitalizeFirstLetter : (String) -> String {
    override fun invoke(word: String): String {
        return word.first().uppercaseChar().toString()
    }

}
