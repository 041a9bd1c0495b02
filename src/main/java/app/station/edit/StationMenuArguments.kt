/*
 * Carries one station's key, title, image URL, subtitle and favourite flag in a Bundle under the
 * Parcelable contract; createFromParcel must read the fields in the order writeToParcel writes
 * them.
 */
package app.station.edit

import android.os.Parcel
import android.os.Parcelable

class StationMenuArguments(
    val key: String,
    val title: String,
    val imageUrl: String,
    val subtitle: String,
    val isFavorite: Boolean,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(key)
            writeString(title)
            writeString(imageUrl)
            writeString(subtitle)
            // The flag travels as one byte and is read back as true for any non-zero value.
            writeByte(if (isFavorite) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<StationMenuArguments> {
        /**
         * A null string read here fails with a NullPointerException.
         */
        override fun createFromParcel(source: Parcel) = StationMenuArguments(
            key = source.readString()!!,
            title = source.readString()!!,
            imageUrl = source.readString()!!,
            subtitle = source.readString()!!,
            isFavorite = source.readByte() != 0.toByte(),
        )

        override fun newArray(size: Int) = Array<StationMenuArguments?>(size) { null }
    }
}
