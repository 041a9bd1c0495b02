/*
 * Holds one station: its key, display fields, up to four stream URLs, a favorite flag and two
 * ordering values. Instances travel between components as a Parcelable and are read from and
 * written to the stations table by StationDao and StationStatement. A leading + or * in the key
 * marks a reserved station, the same test the bulk delete statements apply. Equality and hashing
 * look only at key, tag and favorite.
 */
package app.db2

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class Station() : Parcelable {

    /**
     * Matched by every key-based query and by equals; a leading + or * makes isReserved true.
     */
    @JvmField
    var key = "nonnull"

    @JvmField
    var name: String? = null

    @JvmField
    var logo: String? = null

    @JvmField
    var meta: String? = null

    @JvmField
    var url: String? = null

    @JvmField
    var urlLow: String? = null

    @JvmField
    var urlHigh: String? = null

    @JvmField
    var urlExtraLow: String? = null

    @JvmField
    var favorite = false

    @JvmField
    var timestamp: Long = 0

    @JvmField
    var position = 0

    @JvmField
    var tag: String? = null

    /**
     * Starts at Integer.MAX_VALUE, the same value the favorite toggle writes, so in the favorites
     * query (sort ascending) stations never given a sort come after those that were.
     */
    @JvmField
    var sort = Integer.MAX_VALUE

    constructor(key: String) : this() {
        this.key = key
    }

    /**
     * Null or empty quality always matches. "low", "high" and "extraLow" match only when that URL
     * is non-empty, and any other quality gives false, since the plain url field is never checked.
     * Example: quality "high" with urlHigh "" gives false.
     */
    fun matchesUrlQuality(quality: String?): Boolean {
        if (quality == null || quality.isEmpty()) return true
        if ("low" == quality) {
            if (!urlLow.isNullOrEmpty()) return true
        }
        if ("high" == quality) {
            if (!urlHigh.isNullOrEmpty()) return true
        }
        if ("extraLow" == quality) {
            if (!urlExtraLow.isNullOrEmpty()) return true
        }
        return false
    }

    /** The same test as [matchesUrlQuality], under the name the callers use. */
    fun hasUrl(quality: String?): Boolean = matchesUrlQuality(quality)

    /** The key, under the name the now-playing views use. */
    val id: String
        get() = key

    /** The chosen stream quality, kept in tag (see QualityOptions.key). */
    val bitrate: String?
        get() = tag

    /** The URL of the server's track metadata for this station, kept in meta. */
    val metaUrl: String?
        get() = meta

    /**
     * Same prefix rule as the special-station delete statements in StationStatement.
     */
    fun isReserved(): Boolean {
        return key.startsWith("+") || key.startsWith("*")
    }

    fun hasKey(): Boolean {
        return key.isNotEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any reader must take values in this exact order: urlHigh and urlExtraLow come last, after
     * sort, not next to the other URLs.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(name)
        dest.writeString(logo)
        dest.writeString(meta)
        dest.writeString(url)
        dest.writeString(urlLow)
        dest.writeString(tag)
        dest.writeByte(if (favorite) 1 else 0)
        dest.writeInt(position)
        dest.writeLong(timestamp)
        dest.writeInt(sort)
        dest.writeString(urlHigh)
        dest.writeString(urlExtraLow)
    }

    /**
     * The class check means an instance of a subclass never equals a Station, even with the same
     * three fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != Station::class.java) return false

        val otherStation = other as Station?
        return key == otherStation!!.key &&
                tag == otherStation.tag &&
                favorite == otherStation.favorite
    }

    /**
     * Built from the same three fields as equals, so equal stations hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(key, tag, favorite)
    }

    companion object {
        @JvmField
        val CREATOR = StationCreator()

        /** The stations of [stations] that can go in a play list: those with a stream to play. */
        @JvmStatic
        fun filterPlaylists(stations: List<Station>): List<Station> =
            stations.filter { listOf(it.url, it.urlLow, it.urlHigh, it.urlExtraLow).any { url -> !url.isNullOrEmpty() } }
    }
}
