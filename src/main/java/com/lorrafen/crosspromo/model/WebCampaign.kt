/*
 * Holds one web campaign (schedule numbers, package name, click and impression URLs, a rewarded
 * flag and a campaign URL) so it can cross Android Parcel boundaries. writeToParcel and
 * Creator.createFromParcel mirror each other field by field, so both must change together.
 */
package com.lorrafen.crosspromo.model

import android.os.Parcel
import android.os.Parcelable

internal data class WebCampaign(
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

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes fields in constructor order, and createFromParcel reads them in that same order, so
     * moving one write shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(start)
        parcel.writeString(id)
        parcel.writeInt(interval)
        parcel.writeInt(count)
        parcel.writeString(appPackageName)
        parcel.writeString(clickUrl)
        parcel.writeString(impressionUrl)
        // Stored as 1 or 0, and any nonzero Int reads back as true.
        parcel.writeInt(if (isRewarded) 1 else 0)
        parcel.writeString(campaignUrl)
    }

    class Creator : Parcelable.Creator<WebCampaign> {
        override fun createFromParcel(parcel: Parcel): WebCampaign {
            return WebCampaign(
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

        override fun newArray(size: Int): Array<WebCampaign?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebCampaign> = Creator()
    }

}
