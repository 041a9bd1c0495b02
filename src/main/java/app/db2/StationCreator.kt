/*
 * Rebuilds a Station from a Parcel by reading its fields in one fixed order. That order must match
 * the order in which the station was written, or the values land in the wrong fields.
 */
package app.db2

import android.os.Parcel
import android.os.Parcelable

class StationCreator : Parcelable.Creator<Station> {

    override fun createFromParcel(parcel: Parcel): Station {
        val station = Station()
        with(station) {
            // requireNotNull throws IllegalArgumentException when the parcel holds a null key.
            key = requireNotNull(parcel.readString())
            name = parcel.readString()
            logo = parcel.readString(  )
            meta = parcel.readString()
            url = parcel.readString()
            urlLow = parcel.readString()
            tag = parcel.readString()
            // Any nonzero byte counts as a favourite.
            favorite = parcel.readByte().toInt() != 0
            position = parcel.readInt()
            timestamp = parcel.readLong()
            sort = parcel.readInt()
            urlHigh = parcel.readString()
            urlExtraLow = parcel.readString()
        }
        return station
    }

    override fun newArray(size: Int) = arrayOfNulls<Station>(size)
}
