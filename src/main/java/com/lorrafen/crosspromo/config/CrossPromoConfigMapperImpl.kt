/*
 * Turns a raw cross-promo config DTO into model objects, checking each campaign and dropping any
 * that fail. `map` builds a main placement and a rewarded placement through `mapConfig` and
 * `mapCampaigns`. Those send each campaign DTO, by its subtype, to a type-specific mapper. Each
 * type-specific mapper runs its field checks inside `runCatching`, so a failed check is logged and
 * turns into null instead of throwing. Missing thresholds fall back to the defaults declared on
 * `CrossPromoConfigMapper`.
 */
package com.lorrafen.crosspromo.config

import android.util.Patterns
import com.lorrafen.crosspromo.config.dto.CampaignDto
import com.lorrafen.crosspromo.config.dto.CrossPromoConfigDto
import com.lorrafen.crosspromo.config.dto.DialogCampaignDto
import com.lorrafen.crosspromo.config.dto.PlacementConfigDto
import com.lorrafen.crosspromo.config.dto.PlayableCampaignDto
import com.lorrafen.crosspromo.config.dto.WebCampaignDto
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.model.CrossPromoConfig
import com.lorrafen.crosspromo.model.DialogCampaign
import com.lorrafen.crosspromo.model.PlacementConfig
import com.lorrafen.crosspromo.model.PlayableCampaign
import com.lorrafen.crosspromo.model.WebCampaign

internal object CrossPromoConfigMapperImpl : CrossPromoConfigMapper {

    /**
     * The boolean passed for each placement (false for main, true for rewarded) decides whether
     * dialog campaigns are allowed and whether the scheduling fields are checked.
     */
    override fun map(dto: CrossPromoConfigDto): CrossPromoConfig {
        return CrossPromoConfig(
            mainConfig = mapConfig(dto.mainConfig, false),
            rewardedConfig = mapConfig(dto.rewardedConfig, true),
            cacheErrorAnalyticsThreshold = dto.cacheErrorAnalyticsThreshold
                ?: CrossPromoConfigMapper.DEFAULT_CACHE_ERROR_ANALYTICS_THRESHOLD,
            cacheErrorSkipThreshold = dto.cacheErrorSkipThreshold
                ?: CrossPromoConfigMapper.DEFAULT_CACHE_ERROR_SKIP_THRESHOLD
        )
    }

    private fun mapConfig(
        config: PlacementConfigDto?,
        isRewarded: Boolean
    ): PlacementConfig {
        // The placement is enabled only when `enabled` is exactly 1, so any other number or a null
        // gives false. A null config yields a disabled placement with an empty campaign list.
        return PlacementConfig(
            config?.enabled == 1,
            mapCampaigns(config?.campaigns, isRewarded)
        )
    }

    private fun mapCampaigns(dto: List<CampaignDto>?, isRewarded: Boolean): List<Campaign> {
        // Invalid or unknown campaigns are removed before deduplication, so among campaigns
        // sharing an id the first valid one is kept. For example, [A(id x, invalid), B(id x), C(id
        // x)] gives [B]. A null list gives an empty list.
        return dto?.asSequence()
            ?.mapNotNull { campaignDto ->
                mapCampaign(
                    campaignDto = campaignDto,
                    isRewarded = isRewarded
                )
            }
            ?.distinctBy { campaign -> campaign.id }
            ?.toList()
            ?: emptyList()
    }

    internal fun mapCampaign(
        campaignDto: CampaignDto,
        isRewarded: Boolean
    ): Campaign? {
        // Any `CampaignDto` subtype not matched here maps to null and is silently dropped by
        // `mapCampaigns`.
        return when (campaignDto) {
            is DialogCampaignDto -> mapDialogCampaign(campaignDto, isRewarded)
            is PlayableCampaignDto -> mapPlayableCampaign(campaignDto, isRewarded)
            is WebCampaignDto -> mapWebCampaign(campaignDto, isRewarded)
            else -> null
        }
    }

    private fun mapDialogCampaign(campaign: DialogCampaignDto, isRewarded: Boolean): DialogCampaign? {
        // Dialog campaigns are refused in the rewarded placement before any field is checked, and
        // only this fixed message is logged.
        if (isRewarded) {
            CrossPromoLog.e("Dialog Campaign can't be in rewarded campaigns, skipped")
            return null
        }
        // The checks run in argument order and stop at the first failure, so only the first
        // invalid field's message reaches the log.
        return runCatching {
            DialogCampaign(
                start = requireAtLeast(campaign.start, 2) { "start is not valid" },
                id = requireNotEmpty(campaign.id) { "id is not valid" },
                interval = requireAtLeast(campaign.interval, 1) { "interval is not valid" },
                count = requireAtLeast(campaign.count, 1) { "count is not valid" },
                appPackageName = requireNotEmpty(campaign.appPackageName) { "appPackageName is not valid" },
                clickUrl = requireValidUrl(campaign.clickUrl) { "clickUrl is not valid" },
                impressionUrl = requireValidUrl(campaign.impressionUrl) { "impressionUrl is not valid" },
                isRewarded = isRewarded,
                title = requireNotEmpty(campaign.title) { "title is not valid" },
                message = requireNotEmpty(campaign.message) { "message is not valid" },
                closeButtonText = requireNotEmpty(campaign.closeButtonText) { "closeButtonText is not valid" },
                actionButtonText = requireNotEmpty(campaign.actionButtonText) { "actionButtonText is not valid" }
            )
        }.onFailure {
            CrossPromoLog.e("Dialog Campaign can't be created: ${it.message}", it)
        }.getOrNull()
    }

    private fun mapPlayableCampaign(campaign: PlayableCampaignDto, isRewarded: Boolean): PlayableCampaign? {
        return runCatching {
            PlayableCampaign(
                start = if (isRewarded) 0 else requireAtLeast(campaign.start, 2) { "start is not valid" },
                id = requireNotEmpty(campaign.id) { "id is not valid" },
                interval = if (isRewarded) 0 else requireAtLeast(campaign.interval, 1) { "interval is not valid" },
                count = if (isRewarded) 0 else requireAtLeast(campaign.count, 1) { "count is not valid" },
                appPackageName = requireNotEmpty(campaign.appPackageName) { "appPackageName is not valid" },
                clickUrl = requireValidUrl(campaign.clickUrl) { "clickUrl is not valid" },
                impressionUrl = requireValidUrl(campaign.impressionUrl) { "impressionUrl is not valid" },
                isRewarded = isRewarded,
                campaignUrl = requireValidUrl(campaign.campaignUrl) { "campaignUrl is not valid" }
            )
        }.onFailure {
            CrossPromoLog.e("Playable Campaign can't be created: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Uses the same rules as the playable mapper: the schedule fields are skipped when rewarded,
     * and the id, package name and three URLs are always required.
     */
    private fun mapWebCampaign(campaign: WebCampaignDto, isRewarded: Boolean): WebCampaign? {
        return runCatching {
            WebCampaign(
                start = if (isRewarded) 0 else requireAtLeast(campaign.start, 2) { "start is not valid" },
                id = requireNotEmpty(campaign.id) { "id is not valid" },
                interval = if (isRewarded) 0 else requireAtLeast(campaign.interval, 1) { "interval is not valid" },
                count = if (isRewarded) 0 else requireAtLeast(campaign.count, 1) { "count is not valid" },
                appPackageName = requireNotEmpty(campaign.appPackageName) { "appPackageName is not valid" },
                clickUrl = requireValidUrl(campaign.clickUrl) { "clickUrl is not valid" },
                impressionUrl = requireValidUrl(campaign.impressionUrl) { "impresssionUrl is not valid" },
                isRewarded = isRewarded,
                campaignUrl = requireValidUrl(campaign.campaignUrl) { "campaignUrl is not valid" }
            )
        }.onFailure {
            CrossPromoLog.e("Web Campaign can't be created: ${it.message}", it)
        }.getOrNull()
    }

    /**
     * Null and "" both fail, while a whitespace-only string such as " " passes. `requireNotNull`
     * throws `IllegalArgumentException` carrying the lazy message.
     */
    private inline fun requireNotEmpty(value: String?, lazyMessage: () -> Any): String {
        return requireNotNull(value.takeIf { it.isNullOrEmpty().not() }, lazyMessage)
    }

    private inline fun requireValidUrl(value: String?, lazyMessage: () -> Any): String {
        // The value must first be non-empty, and then the whole string must match
        // `Patterns.WEB_URL`. A non-matching string throws `IllegalArgumentException` with the
        // same message.
        return requireNotEmpty(value, lazyMessage).takeIf { Patterns.WEB_URL.matcher(value).matches() }
            ?: throw IllegalArgumentException(lazyMessage().toString())
    }

    private inline fun requireAtLeast(value: Int?, atLeast: Int, lazyMessage: () -> Any): Int {
        // A null value is treated as -1, so it fails for the limits used here (1 and 2). For
        // example, 1 with atLeast 2 fails and 2 passes.
        return requireNotNull(value.takeIf { (value ?: -1) >= atLeast }, lazyMessage)
    }
}
