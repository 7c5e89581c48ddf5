/*
 * Keeps a JSON state file inside each campaign's cache directory and decides whether that cache
 * can be used. Reading goes file, then Gson into the DTO, then the mapper into the model, then
 * isValid; a missing file or failed mapping gives null. Writing validates the given state first
 * and either saves it as JSON or deletes the whole campaign directory. Both paths go through
 * getCachedStateFile, so they always address the same file.
 */
package com.lorrafen.crosspromo.cache.state

import android.content.Context
import com.lorrafen.crosspromo.cache.CrossPromoCacheFileProvider
import com.lorrafen.crosspromo.cache.state.dto.CampaignCacheStateDto
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.utils.safeDeleteCompletable
import com.google.gson.Gson
import io.reactivex.Completable
import java.io.File

/**
 * Name of the state file inside each campaign cache directory.
 */
private const val CACHE_STATE_FILE_NAME = "state.json"

/**
 * Contains cache state methods for campaigns caches.
 */
class CampaignCacheStateManagerImpl(
    private val context: Context,
    private val gson: Gson = Gson(),
    private val cacheFileProvider: CrossPromoCacheFileProvider = CrossPromoCacheFileProvider(),
    private val mapper: CampaignCacheStateMapper = CampaignCacheStateMapper()
) : CampaignCacheStateManager {

    /**
     * Check if cache for campaign is valid (e.g. data was successfully loaded to cache).
     */
    override fun isCacheValid(campaign: CacheableCampaign): Boolean =
        getCampaignCacheStateIfValid(campaign) != null

    /**
     * Get campaign cache state if all data for it is valid (e.g. data was successfully loaded to cache).
     */
    override fun getCampaignCacheStateIfValid(campaign: CacheableCampaign): CampaignCacheState? {
        val cachedStateFile = getCachedStateFile(context, campaign)
        if (!cachedStateFile.exists()) {
            CrossPromoLog.v("Can't get campaign cache state: file doesn't exist, campaign: $campaign")
            return null
        }

        // The DTO is passed to the mapper, which returns null when a required field is absent;
        // isValid then treats that null as an invalid cache.
        val dto =
            gson.fromJson(cachedStateFile.readText(), CampaignCacheStateDto::class.java)

        val state = mapper.map(dto)

        return if (isValid(state, campaign)) state else null
    }

    /**
     * Update cache state, if provided data is not valid - campaign cache directory will be removed.
     */
    override fun updateCacheState(
        campaign: CacheableCampaign,
        campaignCacheState: CampaignCacheState
    ): Completable {
        CrossPromoLog.v("CacheStateManager#updateCacheState, data: $campaignCacheState")
        // Validation, including the on-disk checks for every cached URL, runs when this method is
        // called, while the write inside fromAction happens only on subscription.
        return if (isValid(campaignCacheState, campaign)) {
            Completable.fromAction {
                val file = getCachedStateFile(context, campaign)
                val json = gson.toJson(
                    mapper.map(campaignCacheState),
                    CampaignCacheStateDto::class.java
                )
                // writeText replaces any earlier state file in full, so the stored state is always
                // the last valid one written.
                file.writeText(json)
            }
        } else {
            // An invalid state removes the campaign's cached directory, its state file included,
            // so no half-loaded cache is left to read later.
            cacheFileProvider.getCachedDirectory(
                context,
                campaign
            ).safeDeleteCompletable()
        }
    }


    /**
     * Checks run in order and the first failing one logs its reason and returns false. For
     * example, a state whose campaignId differs from campaign.id fails there, before orientation
     * or files are looked at.
     */
    private fun isValid(state: CampaignCacheState?, campaign: CacheableCampaign): Boolean {
        return when {
            state == null -> {
                CrossPromoLog.v("Cache state is not valid: cache state is missing/null, campaign: $campaign")
                false
            }
            state.hasLoadErrors -> {
                CrossPromoLog.v("Cache state is not valid: hasLoadErrors is true, campaign: $campaign")
                false
            }
            state.campaignId != campaign.id -> {
                CrossPromoLog.v("Cache state is not valid: requested campaign id doesn't match stored in cache state, campaign: $campaign")
                false
            }
            state.orientation == CampaignCacheState.Orientation.UNKNOWN -> {
                CrossPromoLog.v("Cache state is not valid: orientation is unknown, campaign: $campaign")
                false
            }
            state.urlsToFileNamesMap.isEmpty() -> {
                CrossPromoLog.v("Cache state is not valid: no urls")
                false
            }
            !state.urlsToFileNamesMap.containsKey(campaign.urlToCache) -> {
                CrossPromoLog.v("Cache state is not valid: url to cache is not in urls map")
                false
            }
            else -> {
                // The return inside with exits isValid itself, because with is inline. If the map
                // holds two URLs and the file for the second one is null or missing, the result is
                // false.
                for (url in state.urlsToFileNamesMap.keys) {
                    with(cacheFileProvider.getCachedFile(context, state, url)) {
                        if (this == null || !this.exists()) {
                            CrossPromoLog.v("Cache state is not valid: not all urls are cached. Missing url: $url")
                            return false
                        }
                    }
                }
                CrossPromoLog.v("Cache state is valid, campaign: $campaign")
                true
            }
        }
    }

    /**
     * The state file sits directly inside the campaign cache directory, so deleting that directory
     * also deletes the state.
     */
    private fun getCachedStateFile(context: Context, campaign: CacheableCampaign) =
        File(cacheFileProvider.getCachedDirectory(context, campaign), CACHE_STATE_FILE_NAME)

}
