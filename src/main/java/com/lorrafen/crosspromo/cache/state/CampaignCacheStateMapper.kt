/*
 * Converts campaign cache state between the domain model and the DTO that Gson reads and writes.
 * Orientation is stored as an Int: 0 for portrait, 1 for landscape and -1 for unknown. Reading is
 * lenient: unrecognised orientation numbers become UNKNOWN, and a missing required field makes the
 * whole mapping return null rather than throw.
 */
package com.lorrafen.crosspromo.cache.state

import com.lorrafen.crosspromo.cache.state.dto.CampaignCacheStateDto
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState

class CampaignCacheStateMapper {

    fun map(data: CampaignCacheState): CampaignCacheStateDto {
        return CampaignCacheStateDto(
            data.campaignId,
            data.urlsToFileNamesMap,
            data.hasLoadErrors,
            data.cacheTimestamp,
            mapOrientation(data.orientation)
        )
    }

    /**
     * requireNotNull throws IllegalArgumentException for any null DTO field; the catch turns that,
     * or any other throwable, into a null state.
     */
    @Suppress("TooGenericExceptionCaught")
    fun map(dto: CampaignCacheStateDto): CampaignCacheState? {
        return try {
            CampaignCacheState(
                campaignId = requireNotNull(dto.campaignId),
                urlsToFileNamesMap = requireNotNull(dto.urlsToFileNamesMap),
                hasLoadErrors = requireNotNull(dto.hasLoadErrors),
                cacheTimestamp = requireNotNull(dto.cacheTimestamp),
                orientation = mapOrientation(dto.orientation),
            )

        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The when covers every enum value, so each model orientation has a stored number; UNKNOWN is
     * written as -1.
     */
    private fun mapOrientation(orientation: CampaignCacheState.Orientation): Int {
        return when (orientation) {
            CampaignCacheState.Orientation.PORTRAIT -> {
                CAMPAIGN_CACHE_ORIENTATION_PORTRAIT
            }
            CampaignCacheState.Orientation.LANDSCAPE -> {
                CAMPAIGN_CACHE_ORIENTATION_LANDSCAPE
            }
            CampaignCacheState.Orientation.UNKNOWN -> {
                CAMPAIGN_CACHE_ORIENTATION_UNKNOWN
            }
        }
    }

    /**
     * Any value other than 0 or 1, including null from an older file or -1, maps to UNKNOWN; for
     * example, 5 gives UNKNOWN, which isValid then rejects.
     */
    private fun mapOrientation(orientation: Int?): CampaignCacheState.Orientation {
        return when (orientation) {
            CAMPAIGN_CACHE_ORIENTATION_PORTRAIT -> {
                CampaignCacheState.Orientation.PORTRAIT
            }
            CAMPAIGN_CACHE_ORIENTATION_LANDSCAPE -> {
                CampaignCacheState.Orientation.LANDSCAPE
            }
            else -> {
                CampaignCacheState.Orientation.UNKNOWN
            }
        }
    }
}

private const val CAMPAIGN_CACHE_ORIENTATION_PORTRAIT = 0
private const val CAMPAIGN_CACHE_ORIENTATION_LANDSCAPE = 1
private const val CAMPAIGN_CACHE_ORIENTATION_UNKNOWN = -1
