/*
 * Immutable dialog campaign model that travels through Parcels. writeToParcel flattens all twelve
 * properties, and the nested Creator, published as CREATOR, rebuilds them in the same sequence.
 * Data-class equality compares all twelve values.
 */
package com.lorrafen.crosspromo.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Campaign shown as a plain alert dialog; it has nothing to cache.
 */
internal data class DialogCampaign(
        override val start: Int,
        override val id: String,
        override val interval: Int,
        override val count: Int,
        override val appPackageName: String,
        override val clickUrl: String,
        override val impressionUrl: String,
        override val isRewarded: Boolean,
        val title: String,
        val message: String,
        val closeButtonText: String,
        val actionButtonText: String
) : Campaign {

    /**
     * None of the fields is a file descriptor, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in exactly the order Creator reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(start)
        parcel.writeString(id)
        parcel.writeInt(interval)
        parcel.writeInt(count)
        parcel.writeString(appPackageName)
        parcel.writeString(clickUrl)
        parcel.writeString(impressionUrl)
        // The flag goes as an int, 1 or 0, and reads back as true for any nonzero value.
        parcel.writeInt(if (isRewarded) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(message)
        parcel.writeString(closeButtonText)
        parcel.writeString(actionButtonText)
    }

    class Creator : Parcelable.Creator<DialogCampaign> {
        override fun createFromParcel(parcel: Parcel): DialogCampaign {
            // Named arguments bind each read to its property, but the reads still run in argument
            // order, which must match writeToParcel. Reordering either side shifts every later
            // field.
            return DialogCampaign(
                    start = parcel.readInt(),
                    id = parcel.readString(),
                    interval = parcel.readInt(),
                    count = parcel.readInt(),
                    appPackageName = parcel.readString(),
                    clickUrl = parcel.readString(),
                    impressionUrl = parcel.readString(),
                    isRewarded = parcel.readInt() != 0,
                    title = parcel.readString(),
                    message = parcel.readString(),
                    closeButtonText = parcel.readString(),
                    actionButtonText = parcel.readString()
            )
        }

        /**
         * A null-filled array of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<DialogCampaign?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DialogCampaign> = Creator()
    }

}
