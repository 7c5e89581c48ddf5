/*
 * Uses the same Parcel layout as the other campaign models: the eight shared fields first, then
 * campaignUrl. HtmlCampaign also returns campaignUrl as the URL to cache.
 */
package com.lorrafen.crosspromo.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Interactive web page campaign; shown and cached like [WebCampaign].
 */
internal data class PlayableCampaign(
        override val start: Int,
        override val id: String,
        override val interval: Int,
        override val count: Int,
        override val appPackageName: String,
        override val clickUrl: String,
        override val impressionUrl: String,
        override val isRewarded: Boolean,
        override val campaignUrl: String
) : HtmlCampaign {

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
        // The flag is written as an int, 1 or 0, and read back as true for any nonzero value.
        parcel.writeInt(if (isRewarded) 1 else 0)
        parcel.writeString(campaignUrl)
    }

    class Creator : Parcelable.Creator<PlayableCampaign> {
        override fun createFromParcel(parcel: Parcel): PlayableCampaign {
            // The reads follow writeToParcel's order exactly. Adding a field to only one side
            // misaligns every field after it.
            return PlayableCampaign(
                    start = parcel.readInt(),
                    id = parcel.readString(),
                    interval = parcel.readInt(),
                    count = parcel.readInt(),
                    appPackageName = parcel.readString(),
                    clickUrl = parcel.readString(),
                    impressionUrl = parcel.readString(),
                    isRewarded = parcel.readInt() != 0,
                    campaignUrl = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PlayableCampaign?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlayableCampaign> = Creator()
    }

}
