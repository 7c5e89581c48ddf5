package com.lorrafen.crosspromo.cache

import android.content.Context
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.model.CacheableCampaign
import java.io.File
import java.util.UUID

/**
 * Provides access to the cache files directory that belongs to the concrete campaign.
 */
class CrossPromoCacheFileProvider {

    /**
     * Retrieves campaign specific cached directory.
     */
    fun getCachedDirectory(context: Context, campaign: CacheableCampaign): File {
        return getCampaignCachedDirectory(context, campaign.id)
    }

    /**
     * Retrieves given absolute url related cache file.
     *
     * @param context valid [Context]
     * @param campaignCacheState [CampaignCacheState] that holds the map of urls to file names
     * @param url absolute url on the resource
     */
    fun getCachedFile(
        context: Context,
        campaignCacheState: CampaignCacheState,
        url: String
    ): File? {
        // Returns null only when the url has no recorded name. It does not check that the file
        // exists on disk.
        val fileName = campaignCacheState.urlsToFileNamesMap[url]
        return if (fileName != null) {
            File(getCampaignCachedDirectory(context, campaignCacheState.campaignId), fileName)
        } else {
            null
        }
    }

    /**
     * Generate cache [File].
     */
    fun generateCachedFile(context: Context, campaign: CacheableCampaign): File {
        // A random UUID name keeps files of one campaign from colliding. The name cannot be
        // derived from the url, so the url-to-name mapping must be recorded in CampaignCacheState.
        return File(
            getCachedDirectory(context, campaign),
            UUID.randomUUID().toString()
        )
    }

    /**
     * Every campaign file lives under cacheDir/modules-crosspromo/<campaignId>/, so the same id
     * always resolves to the same directory here, in getCachedDirectory and in getCachedFile.
     */
    private fun getCampaignCachedDirectory(context: Context, campaignId: String): File {
        return File("${context.cacheDir}/modules-crosspromo/$campaignId/")
    }
}
