package app.station

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.TreeMap

/**
 * ChannelTask's kind 1 (the only one app code reaches): an HTTP GET of a stream URL that returns
 * its response headers, so the add-station dialog can read the stream's ICY-NAME.
 */
object StreamHeaders {
    fun fetch(url: String): Map<String, List<String>> {
        var connection: URLConnection? = null
        try {
            connection = URL(url).openConnection()
            val http = connection as HttpURLConnection
            // Only status 200 yields headers; any other status, including other 2xx codes,
            // gives an empty map.
            if (http.responseCode == 200) {
                // Case-insensitive keys make "Content-Type" and "content-type" share one
                // list.
                val map = TreeMap<String, MutableList<String>>(String.CASE_INSENSITIVE_ORDER)
                // Reading stops at the first index whose key or value is null. Index 0 is the
                // status line, which has no key.
                for (i in 1 until Int.MAX_VALUE) {
                    val key = connection.getHeaderFieldKey(i) ?: break
                    val value = connection.getHeaderField(i) ?: break
                    map.getOrPut(key) { arrayListOf() }.add(value)
                }
                return map
            } else {
                return emptyMap<String, List<String>>()
            }
        } finally {
            if (connection is HttpURLConnection) {
                connection.disconnect()
            }
        }
    }
}
