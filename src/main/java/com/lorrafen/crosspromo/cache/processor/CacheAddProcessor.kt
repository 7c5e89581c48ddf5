/*
 * Downloads the files of campaigns whose cache is not valid and records which local file each URL
 * was saved to. `init` must run first: it sets up the URL collector with the screen resolution and
 * fixes the orientation stored in every saved state. `process` does nothing without a network.
 * Otherwise it deletes each stale campaign's directory, downloads that campaign's URLs one at a
 * time, then saves a `CampaignCacheState`. A failure inside one campaign is reported and
 * swallowed, and a failure of the whole chain is logged and swallowed, so callers see completion
 * rather than an error.
 */
package com.lorrafen.crosspromo.cache.processor

import android.content.Context
import android.graphics.Point
import com.lorrafen.crosspromo.cache.CrossPromoCacheFileProvider
import com.lorrafen.crosspromo.cache.collector.CampaignCacheUrlsCollector
import com.lorrafen.crosspromo.cache.error.CacheErrorHandler
import com.lorrafen.crosspromo.cache.error.CacheException
import com.lorrafen.crosspromo.cache.state.CampaignCacheStateManager
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.utils.safeDeleteCompletable
import com.lorrafen.crosspromo.utils.writeResponseCompletable
import com.lorrafen.crosspromo.web.CrossPromoRequestManager
import com.lorrafen.extensions.resolutionReal
import com.lorrafen.web.ConnectionManager
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.util.Calendar

internal class CacheAddProcessor(
    private val requestManager: CrossPromoRequestManager,
    private val context: Context,
    private val cacheFileProvider: CrossPromoCacheFileProvider,
    private val campaignCacheStateManager: CampaignCacheStateManager,
    private val cacheErrorHandler: CacheErrorHandler,
    private val connectionManager: ConnectionManager,
    private val campaignCacheUrlsCollector: CampaignCacheUrlsCollector
) : CacheProcessor {

    /**
     * If `resolutionReal` is null this becomes 0x0, and `init` then picks PORTRAIT because 0 > 0
     * is false.
     */
    private val screenResolution = context.resolutionReal ?: Point(0, 0)
    /**
     * Stays UNKNOWN until `init` runs, so any state built before that carries UNKNOWN.
     */
    private var screenOrientation: CampaignCacheState.Orientation = CampaignCacheState.Orientation.UNKNOWN

    override fun init() {
        campaignCacheUrlsCollector.init(screenResolution)

        // The comparison is strict, so a square 1080x1080 screen is treated as PORTRAIT.
        screenOrientation = if (screenResolution.x > screenResolution.y)
            CampaignCacheState.Orientation.LANDSCAPE
        else
            CampaignCacheState.Orientation.PORTRAIT
    }

    override fun process(campaigns: List<CacheableCampaign>): Completable =
            Completable.defer {
                if (!connectionManager.isNetworkAvailable) {
                    Completable.complete()
                            .doOnComplete {
                                CrossPromoLog.v("Caching campaigns was skipped: no network connection")
                            }
                } else {
                    // `flatMapSingle` may run the directory deletions concurrently and emit
                    // campaigns in the order their deletions finish. `concatMapCompletable` then
                    // caches those campaigns strictly one after another.
                    Observable.fromIterable(campaigns)
                            .filter { !campaignCacheStateManager.isCacheValid(it) }
                            .flatMapSingle { campaign ->
                                //Clear dir
                                cacheFileProvider.getCachedDirectory(context, campaign)
                                        .safeDeleteCompletable()
                                        .andThen(Single.just(campaign))
                            }
                            .concatMapCompletable { campaign ->
                                var state = CampaignCacheState(
                                        campaignId = campaign.id,
                                        urlsToFileNamesMap = emptyMap(),
                                        hasLoadErrors = false,
                                        cacheTimestamp = Calendar.getInstance().timeInMillis,
                                        orientation = screenOrientation
                                )

                                // Filled as each URL is given a file name. A URL that appears
                                // twice keeps only the file name generated last.
                                val urlsToFileNamesMap: MutableMap<String, String> = mutableMapOf()

                                campaignCacheUrlsCollector.collect(campaign)
                                        .flattenAsObservable { it }
                                        .concatMapCompletable { innerUrl ->
                                            val cacheFile = cacheFileProvider.generateCachedFile(context, campaign)
                                            // The entry is written before the download starts, so
                                            // a URL whose download fails still appears in the
                                            // saved map.
                                            urlsToFileNamesMap[innerUrl] = cacheFile.name
                                            cacheInnerUrl(innerUrl, cacheFile)
                                        }
                                        .doOnError { e ->
                                            state = state.copy(hasLoadErrors = true)
                                            // The first failing URL ends this campaign's inner
                                            // `concatMapCompletable`, so the remaining URLs are
                                            // not downloaded. `onErrorComplete` then lets the map
                                            // be copied and the state saved with `hasLoadErrors`
                                            // true.
                                            cacheErrorHandler.onCacheError(
                                                    campaign = campaign,
                                                    exception = e
                                            )
                                        }
                                        .onErrorComplete()
                                        .doOnComplete {
                                            //Saving urls:names info to state even for unsuccessfully cached
                                            state = state.copy(urlsToFileNamesMap = urlsToFileNamesMap.toMap())
                                        }
                                        //Updating cache state
                                        .andThen(Completable.defer {
                                            // Deferred so the state is read only after the
                                            // downloads finish; an eager argument would save the
                                            // initial state with an empty map and hasLoadErrors false.
                                            campaignCacheStateManager.updateCacheState(campaign, state)
                                        })
                            }
                            .doOnComplete {
                                // Reports the size of the list passed in, which includes campaigns
                                // filtered out because their cache was still valid.
                                CrossPromoLog.v("Caching campaigns was successful. Campaigns count cached: ${campaigns.size}")
                            }
                            .doOnError { e ->
                                CrossPromoLog.e("Error on preCache campaigns data", e)
                            }
                            .onErrorComplete()
                }
            }


    /**
     * Only the URL collector is released; any download already subscribed through `process` is not
     * cancelled here.
     */
    override fun dispose() {
        campaignCacheUrlsCollector.dispose()
    }

    /**
     * Caches an inner url into the given file unless the file already exists
     */
    private fun cacheInnerUrl(innerUrl: String, cacheFile: File): Completable =
            Completable.defer {
                // An existing file counts as cached and is not downloaded again. Since the
                // directory is cleared first, this only applies to files written earlier in the
                // same run.
                if (!cacheFile.exists()) {
                    requestManager.sendRequest(innerUrl)
                            .flatMapCompletable { response ->
                                if (response.isSuccessful) {
                                    cacheFile
                                            .writeResponseCompletable(response.body())
                                            .doFinally {
                                                // `doFinally` closes the response after the write
                                                // succeeds, fails or is disposed.
                                                response.close()
                                            }
                                } else {
                                    // The unsuccessful response is closed right away, because no
                                    // write stage exists here to close it later.
                                    response.close()
                                    // A non-success HTTP code becomes a `CacheException` holding
                                    // that code. It stops the campaign's URL chain and reaches the
                                    // error handler above.
                                    Completable.error(CacheException(response.code()))
                                }
                            }
                            .doOnSubscribe {
                                CrossPromoLog.i("Downloading CrossPromo data: $innerUrl")
                            }
                            .doOnComplete {
                                CrossPromoLog.v("Inner url successfully cached, url: $innerUrl, file: ${cacheFile.absolutePath}")
                            }
                            .doOnError { e ->
                                CrossPromoLog.v("Error during caching inner url, url: $innerUrl, error: ${e.message}")
                            }

                } else {
                    Completable.fromAction {
                        // This branch completes normally, so an existing file does not set
                        // `hasLoadErrors`.
                        CrossPromoLog.v("Can't cache inner url: file already exists")
                    }
                }
            }

}
