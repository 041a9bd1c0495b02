/*
 * Turns a JSON object keyed by station key into a list of stations, one per key in the order
 * `keys()` yields them. A station already in the map for that key is updated in place, and a new
 * one is created otherwise. Map entries whose key is not in the JSON are left out of the result.
 */
package station

import app.db2.Station
import org.json.JSONObject

class CombineStationListFunction(private val repository: StationRepository) : (Map<String, Station>, JSONObject) -> List<Station> {

    override fun invoke(map: Map<String, Station>, json: JSONObject): List<Station> {
        val list = ArrayList<Station>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val jsonObject = json.getJSONObject(key)
            var station = map[key]
            if (station == null) {
                station = Station(key)
            }
            val config = repository.environment
            // `getString` throws when "name" or "url" is missing, and `parseInt` throws on a
            // non-numeric position, so one bad entry fails the whole merge.
            station.name = jsonObject.getString("name")
            station.meta = jsonObject.optString("meta")
            
            // A logo without a scheme is a path relative to the stations URL
            var logo = jsonObject.optString("logo_webp", jsonObject.optString("logo", ""))
            if (logo.isNotEmpty()) {
                // For example, "img/a.webp" is appended to `siteUrl` as path segments. Any value
                // containing ':' is kept as given.
                if (logo.indexOf(':') < 0) {
                    val value = config.siteUrl
                    val builder = value.newBuilder()
                    builder.addPathSegments(logo)
                    logo = builder.toString()
                }
            }
            station.logo = logo
            
            station.url = jsonObject.getString("url")
            station.urlExtraLow = jsonObject.optString("xtra_low")
            station.urlLow = jsonObject.optString("url_low")
            station.urlHigh = jsonObject.optString("url_hi")
            
            val position = jsonObject.optString("position", "0")
            station.position = Integer.parseInt(position)
            
            list.add(station)
        }
        return list
    }
}
